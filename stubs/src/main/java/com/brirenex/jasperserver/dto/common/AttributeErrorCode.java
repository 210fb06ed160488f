package com.brirenex.jasperserver.dto.common;

/** Stand-in for the host server's AttributeErrorCode (the server is not part of this program): only the members this code calls. */
public enum AttributeErrorCode {
	PROFILE_ATTRIBUTE_SUBSTITUTION_CATEGORY_INVALID("profile.attribute.substitution.category.invalid"),
	PROFILE_ATTRIBUTE_SUBSTITUTION_NOT_FOUND("profile.attribute.substitution.not.found");

	private final String code;

	AttributeErrorCode(String code) {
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
