/*
 * Models the membership test as an operator named in that takes exactly two operands and yields a
 * Boolean. Both renderings put the name between the two operands, using the plain or the
 * translated form of each.
 */
package com.brirenex.commons.dataset.expr;

import java.util.Collections;
import java.util.Set;

/**
 * A binary membership test with the value on the left and an expression list on the right.
 */
public class In extends AbstractOperator {

	public static final String IN = "in";

	public In() {
		super();
		setName(IN);
	}
	
	@Override
	public boolean isAnyAry() {
		return false;
	}

	@Override
	public boolean isBinary() {
		return true;
	}

	@Override
	public boolean isUnary() {
		return false;
	}

	@Override
	public Expression.ExpressionType getExpressionType() {
		return Expression.ExpressionType.IN;
	}

	public ObjectType getObjectType() {
		return ObjectType.BOOLEAN;
	}

	/**
	 * Collections.singleton returns an immutable one-element set, so callers cannot add names to
	 * it.
	 */
	public static Set getValidNames() {
		return Collections.singleton(IN);
	}

	public boolean isValidName(String name) {
		return IN.equals(name);
	}

	@Override
	public String getJavaType() {
		return "java.lang.Boolean";
	}

	@Override
	public String toBaseString() {
		// String concatenation calls toString on each operand; the translated variant below uses
		// toTranslatedString instead.
		return getOperand(0) + " in " + getOperand(1);
	}

	@Override
	public String toBaseTranslatedString() {
		return getOperand(0).toTranslatedString() + " in " + getOperand(1).toTranslatedString();
	}

	/**
	 * 3 sits above and (1) and or (0) and below a generic function call (6).
	 */
	@Override
	public int getPrecedence() {
		return 3;
	}
	
}
