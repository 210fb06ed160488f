package com.brirenex.jasperserver.api;

/** Stand-in for the host server's JSTimeBalanceException (the server is not part of this program): only the members this code calls. */
public class JSTimeBalanceException extends JSException {

	private static final long serialVersionUID = 1L;

	public JSTimeBalanceException(String message) {
		super(message);
	}
}
