package com.brirenex.jasperserver.api.common.domain;

import java.util.List;

/** Stand-in for the host server's ValidationErrors (the server is not part of this program): only the members this code calls. */
public interface ValidationErrors {

	boolean isError();

	void add(ValidationError error);

	List<ValidationError> getErrors();
}
