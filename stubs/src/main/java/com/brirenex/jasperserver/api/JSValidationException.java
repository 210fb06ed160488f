package com.brirenex.jasperserver.api;

import com.brirenex.jasperserver.api.common.domain.ValidationErrors;

/** Stand-in for the host server's JSValidationException (the server is not part of this program): only the members this code calls. */
public class JSValidationException extends JSException {

	private static final long serialVersionUID = 1L;

	private final ValidationErrors errors;

	public JSValidationException(ValidationErrors errors) {
		super(String.valueOf(errors));
		this.errors = errors;
	}

	public ValidationErrors getErrors() {
		return errors;
	}
}
