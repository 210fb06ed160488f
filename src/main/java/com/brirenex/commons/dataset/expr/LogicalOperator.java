/*
 * Models and/or as an operator over any number of operands that yields a Boolean. Both renderings
 * walk the operands in order and put the operator name, padded with spaces, between neighbours, so
 * operands x, y, z print as x and y and z. A single operand prints alone and none prints as an
 * empty string.
 */
package com.brirenex.commons.dataset.expr;

import java.util.Iterator;

/**
 * An and/or over any number of operands, joined in order by the operator name.
 */
public class LogicalOperator extends AbstractOperator {

	public static final String AND = "and";
	public static final String OR = "or";

	public boolean isAnyAry() {
		return true;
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
		return Expression.ExpressionType.LOGICAL;
	}
	
	@Override
	public ObjectType getObjectType() {
		return ObjectType.BOOLEAN;
	}	

	public String getJavaType() {
		return "java.lang.Boolean";
	}

	@Override
	public String toBaseString() {
		StringBuffer sb = new StringBuffer();
		Iterator mi = getOperands().iterator();
		boolean first = true;
		while (mi.hasNext()) {
			if (!first) {
				sb.append(" " + this.getName() + " ");
			}
			first = false;
			sb.append(mi.next().toString());
		}
		return sb.toString();
	}	
	
	@Override
	public String toBaseTranslatedString() {
		StringBuffer sb = new StringBuffer();
		Iterator mi = getOperands().iterator();
		boolean first = true;
		while (mi.hasNext()) {
			if (!first) {
				sb.append(" " + this.getName() + " ");
			}
			first = false;
			// The cast is needed because the raw Iterator yields Object.
			Expression expr = (Expression) mi.next();
			sb.append(expr.toTranslatedString());
		}
		return sb.toString();
	}

	/**
	 * Any name other than or, not only and, gets 1.
	 */
	@Override
	public int getPrecedence() {
		// AND binds tighter than OR.
		return getName().equals(OR) ? 0 : 1;
	}

}
