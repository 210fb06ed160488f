/*
 * Turns a collection into a Java source expression that calls java.util.Arrays.asList, delegating
 * each member to whichever builder the factory returns for that member's value.
 */
package com.brirenex.commons.semantic;

import java.util.Collection;

/**
 * Writes a list of the collection's values, each written by the builder the factory picks for it.
 */
public class CollectionExpressionBuilder extends ExpressionBuilder {

	private final ExpressionBuilderFactory factory;

	public CollectionExpressionBuilder(ExpressionBuilderFactory factory) {
		this.factory = factory;
	}

	@Override
	protected void check(Object value) {
		super.check(value);
		if (!(value instanceof Collection)) {
			throw new IllegalArgumentException("Class " + value.getClass().getName() + " not supported.");
		}
	}

	@Override
	protected void buildExpression(Object value) {
		expression.append("java.util.Arrays.asList");
		openParenthesis();
		// The flag puts a separator only between members, so an empty collection yields an empty
		// argument list and two members get one separator.
		boolean first = true;
		for (Object member : (Collection<?>) value) {
			if (!first) {
				separator();
			}
			first = false;
			// Arguments follow the collection's iteration order.
			expression.append(factory.getExpressionBuilder(member).getExpression(member));
		}
		closeParenthesis();
	}
}
