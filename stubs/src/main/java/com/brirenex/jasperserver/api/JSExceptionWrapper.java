package com.brirenex.jasperserver.api;

/** Stand-in for the host server's JSExceptionWrapper (the server is not part of this program): only the members this code calls. */
public class JSExceptionWrapper extends JSException {

	private static final long serialVersionUID = 1L;

	public JSExceptionWrapper(Exception cause) {
		super(cause);
	}

	public JSExceptionWrapper(String message, Exception cause) {
		super(message, cause);
	}
}
