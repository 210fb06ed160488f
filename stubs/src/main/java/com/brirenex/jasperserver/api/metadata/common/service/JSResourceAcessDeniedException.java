package com.brirenex.jasperserver.api.metadata.common.service;

import com.brirenex.jasperserver.api.JSException;

/** Stand-in for the host server's JSResourceAcessDeniedException (the server is not part of this program): only the members this code calls. */
public class JSResourceAcessDeniedException extends JSException {

	public JSResourceAcessDeniedException(String message) {
		super(message);
	}

	public JSResourceAcessDeniedException(String message, Throwable cause) {
		super(message, cause);
	}
}
