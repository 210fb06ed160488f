package com.brirenex.jasperserver.api.common.domain.impl;

import com.brirenex.jasperserver.api.common.domain.ValidationError;

import java.io.Serializable;

/** Stand-in for the host server's ValidationErrorImpl (the server is not part of this program): only the members this code calls. */
public class ValidationErrorImpl implements ValidationError, Serializable {

	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private final Object[] errorArguments;
	private final String defaultMessage;

	public ValidationErrorImpl(String errorCode, Object[] errorArguments, String defaultMessage) {
		this.errorCode = errorCode;
		this.errorArguments = errorArguments;
		this.defaultMessage = defaultMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Object[] getErrorArguments() {
		return errorArguments;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}

	public String toString() {
		return errorCode;
	}
}
