package com.brirenex.commons.semantic;

import java.io.Serializable;

/**
 * Builds the text of an expression that recreates a value (e.g. an input control default). Each
 * call of getExpression starts a new text.
 */
public abstract class ExpressionBuilder implements Serializable {

	protected StringBuilder expression = new StringBuilder();

	public String getExpression(Object value) {
		expression = new StringBuilder();
		check(value);
		buildExpression(value);
		return expression.toString();
	}

	/**
	 * Rejects values the builder cannot write; the base rejects null.
	 */
	protected void check(Object value) {
		if (value == null) {
			throw new IllegalArgumentException("value is null");
		}
	}

	protected void buildExpression(Object value) {
	}

	protected void beginQuote() {
		expression.append('"');
	}

	protected void endQuote() {
		expression.append('"');
	}

	protected void openParenthesis() {
		expression.append('(');
	}

	protected void closeParenthesis() {
		expression.append(')');
	}

	protected void separator() {
		expression.append(", ");
	}
}
