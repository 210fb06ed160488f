package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JRException (the report engine is not part of this program): only the members this code calls. */
public class JRException extends Exception {

	private static final long serialVersionUID = 1L;

	public JRException(String message) {
		super(message);
	}

	public JRException(Throwable cause) {
		super(cause);
	}

	public JRException(String message, Throwable cause) {
		super(message, cause);
	}
}
