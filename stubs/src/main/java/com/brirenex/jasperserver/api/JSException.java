package com.brirenex.jasperserver.api;

/** Stand-in for the host server's JSException (the server is not part of this program): only the members this code calls. */
public class JSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	protected Object[] args;

	public JSException(String message) {
		super(message);
	}

	public JSException(Throwable cause) {
		super(cause);
	}

	public JSException(String message, Throwable cause) {
		super(message, cause);
	}

	public JSException(String message, Object[] args) {
		super(message);
		this.args = args;
	}

	public Object[] getArgs() {
		return args;
	}

	public void setArgs(Object[] args) {
		this.args = args;
	}
}
