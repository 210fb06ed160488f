package com.brirenex.jasperserver.dto.executions;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

/** Stand-in for the host server's QueryExecutionsErrorCode (the server is not part of this program): only the members this code calls. */
public enum QueryExecutionsErrorCode {
	CALCULATED_FIELD_EXPRESSION_EVALUATION_ERROR("query.execution.calculated.field.expression.evaluation.error");

	private final String code;

	QueryExecutionsErrorCode(String code) {
		this.code = code;
	}

	public ErrorDescriptor createDescriptor(Object... args) {
		return new ErrorDescriptor().setErrorCode(code).setParameters(args);
	}

	@Override
	public String toString() {
		return code;
	}
}
