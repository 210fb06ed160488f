package com.brirenex.jasperserver.api.common.virtualdatasourcequery;

import com.brirenex.jasperserver.api.JSException;

/** Stand-in for the host server's VirtualDataSourceException (the server is not part of this program): only the members this code calls. */
public class VirtualDataSourceException extends JSException {

	public VirtualDataSourceException(String message) {
		super(message);
	}

	public VirtualDataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
