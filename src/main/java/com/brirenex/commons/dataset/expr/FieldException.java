package com.brirenex.commons.dataset.expr;

import java.util.Arrays;

/**
 * An operator's arguments break its definition: wrong count, type or value. The type names the
 * message (key base + type) and the args fill it, e.g. INCORRECT_ARG_COUNT with the operator name
 * and the expected count.
 */
public class FieldException extends Exception implements I18NException {
	public static final String defaultMessageIdBase = FieldException.class.getName() + ".";

	public enum Type {
		INCORRECT_ARG_COUNT,
		INCORRECT_ARG_COUNT_MINIMUM,
		INCORRECT_ARG_TYPE,
		INCORRECT_ARG_VALUE,
		INCOMPATIBLE_ARG_TYPES
	}

	private Type type;
	private Object[] args;

	public FieldException(Type type, Object... args) {
		super(type + ": " + Arrays.toString(args));
		this.type = type;
		this.args = args;
	}

	public Type getType() {
		return type;
	}

	public Object[] getArgs() {
		return args;
	}

	public String getMessageKey() {
		return defaultMessageIdBase + type;
	}
}
