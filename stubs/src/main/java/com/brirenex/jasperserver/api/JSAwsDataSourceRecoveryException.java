package com.brirenex.jasperserver.api;

/** Stand-in for the host server's JSAwsDataSourceRecoveryException (the server is not part of this program): only the members this code calls. */
public class JSAwsDataSourceRecoveryException extends JSException {

	public JSAwsDataSourceRecoveryException(String message) {
		super(message);
	}

	public JSAwsDataSourceRecoveryException(String message, Throwable cause) {
		super(message, cause);
	}
}
