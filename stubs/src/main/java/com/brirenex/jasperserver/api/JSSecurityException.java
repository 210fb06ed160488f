package com.brirenex.jasperserver.api;

/** Stand-in for the host server's JSSecurityException (the server is not part of this program): only the members this code calls. */
public class JSSecurityException extends JSException {

	public JSSecurityException(String message) {
		super(message);
	}

	public JSSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
