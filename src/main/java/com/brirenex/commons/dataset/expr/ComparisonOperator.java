package com.brirenex.commons.dataset.expr;

/**
 * An operator of a individual filter component.
 * 
 **/
public class ComparisonOperator extends AbstractOperator {
	public static final String EQUALS = "equals";
	public static final String GREATER_OR_EQUAL = "greaterOrEqual";
	public static final String LESS_OR_EQUAL = "lessOrEqual";
	public static final String GREATER = "greater";
	public static final String LESS = "less";
	public static final String NOT_EQUAL = "notEqual";
	
	
	public ExpressionType getExpressionType() {
		return ExpressionType.COMPARISON;
	}


	public String getJavaType() {
		// Every comparison yields a Boolean, whatever its operand types.
		return java.lang.Boolean.class.getName();
	}


	public boolean isAnyAry() { return false; }
	
	/**
	 * Exactly two operands: toBaseString reads operand 0 and the right-hand side.
	 */
	public boolean isBinary() { return true; }
	
	public boolean isUnary() { return false; }


	/**
	 * Parenthesizes a not on the right, so a comparison against not x prints as a comparison
	 * against (not x). The left operand is never wrapped.
	 */
	public String toBaseString() {
		// Handle the cases where the java and expression operator precedence differ. If the RHS is a "not", then it has
		// lower precedence than a binary comparison in the expression language, but higher in java. Parenthesizing it 
		// when converting will guarantee they evaluate in the same way as the DOM expression.
		String rhsString = getRHS().toString();
		if (getRHS() instanceof Operator) {
			Operator rhs = (Operator) getRHS();
			if (rhs.isNot())
				rhsString = "(" + rhsString + ")";
		}
	    return getOperand(0).toString() + " " + getSymbol() + " " + rhsString;
	}


	@Override
	public String toBaseTranslatedString() {
		return getOperand(0).toTranslatedString() + " " + getSymbol() + " " + getOperand(1).toTranslatedString();
	}


	/*
	 * @see com.brirenex.commons.dataset.expr.AbstractOperator#getPrecedence()
	 */
	public int getPrecedence() {
		return 3;
	}
	
}
