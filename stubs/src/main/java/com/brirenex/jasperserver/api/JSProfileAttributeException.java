package com.brirenex.jasperserver.api;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

/** Stand-in for the host server's JSProfileAttributeException (the server is not part of this program): only the members this code calls. */
public class JSProfileAttributeException extends JSException implements ErrorDescriptorHolder<JSProfileAttributeException> {

	private ErrorDescriptor errorDescriptor;

	public JSProfileAttributeException(String message, ErrorDescriptor errorDescriptor) {
		super(message);
		this.errorDescriptor = errorDescriptor;
	}

	public ErrorDescriptor getErrorDescriptor() {
		return errorDescriptor;
	}

	public JSProfileAttributeException setErrorDescriptor(ErrorDescriptor errorDescriptor) {
		this.errorDescriptor = errorDescriptor;
		return this;
	}
}
