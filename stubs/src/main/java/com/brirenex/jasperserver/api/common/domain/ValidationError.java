package com.brirenex.jasperserver.api.common.domain;

/** Stand-in for the host server's ValidationError (the server is not part of this program): only the members this code calls. */
public interface ValidationError {

	String getErrorCode();

	Object[] getErrorArguments();

	String getDefaultMessage();
}
