package com.brirenex.jasperserver.api;

/** Stand-in for the host server's CacheDatasetException (the server is not part of this program): only the members this code calls. */
public class CacheDatasetException extends JSException {

	public CacheDatasetException(String message) {
		super(message);
	}

	public CacheDatasetException(String message, Throwable cause) {
		super(message, cause);
	}
}
