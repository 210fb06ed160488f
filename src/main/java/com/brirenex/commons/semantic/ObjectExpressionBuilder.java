/*
 * Writes a value as Java source for a constructor call, new ClassName("text"), where the text is
 * the value's toString. A Literal is unwrapped first in both check and build. For example, the
 * Integer 5 becomes new java.lang.Integer("5").
 */
package com.brirenex.commons.semantic;

import com.brirenex.commons.dataset.expr.Literal;

public class ObjectExpressionBuilder extends ExpressionBuilder {
	
	@Override
	protected void check(Object value) {
		super.check(value);

		if (value instanceof Literal) {
			value = ((Literal)value).getValue();
		}
		Class clazz = value.getClass();
		// getConstructor finds only public constructors, so a class whose String constructor is
		// not public is rejected too.
		try {
			// the built expression calls a String constructor
			clazz.getConstructor(String.class);
		}
		catch (Exception ex) {
			throw new IllegalArgumentException ("Class '" + clazz.getName() + "' doesn't have supported constructor.");
		}
	}
	
	@Override
	protected void buildExpression(Object value) {
		if (value instanceof Literal) {
			value = ((Literal)value).getValue();
		}
		newKeyword();
		constructor(value);
		openParenthesis();
		beginQuote();
		value(value);
		endQuote();
		closeParenthesis();
	}

	private void newKeyword() {
		expression.append("new ");
	}
	
	private void constructor(Object value) {
		Class clazz = value.getClass(); 
		expression.append(clazz.getName());
	}
	
	private void value(Object value) {
		expression.append(value.toString());
	}
	
}
