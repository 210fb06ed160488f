package com.brirenex.jasperserver.api.common.domain.impl;

import com.brirenex.jasperserver.api.common.domain.ValidationError;
import com.brirenex.jasperserver.api.common.domain.ValidationErrors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host server's ValidationErrorsImpl (the server is not part of this program): only the members this code calls. */
public class ValidationErrorsImpl implements ValidationErrors, Serializable {

	private static final long serialVersionUID = 1L;

	private final List<ValidationError> errors;

	public ValidationErrorsImpl() {
		this.errors = new ArrayList<ValidationError>();
	}

	public ValidationErrorsImpl(List<ValidationError> errors) {
		this.errors = new ArrayList<ValidationError>(errors);
	}

	public boolean isError() {
		return !errors.isEmpty();
	}

	public void add(ValidationError error) {
		errors.add(error);
	}

	public List<ValidationError> getErrors() {
		return errors;
	}

	public String toString() {
		return errors.toString();
	}
}
