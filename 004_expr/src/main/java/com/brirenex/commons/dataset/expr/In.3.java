package com.brirenex.commons.dataset.expr;

public class In extends AbstractOperator {

	public static final String IN = "in";
	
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
	public ExpressionType getExpressionType() {
		return ExpressionType.IN;
	}

	@Override
	public String getJavaType() {
		return "java.lang.Boolean";
	}

	@Override
	public String toBaseString() {
		// Uses exactly two operands: the tested value, then the set. Any operand past the second
		// is not printed.
		return getOperand(0) + " in " + getOperand(1);
	}

	@Override
	public String toBaseTranslatedString() {
		return getOperand(0).toTranslatedString() + " in " + getOperand(1).toTranslatedString();
	}

}
