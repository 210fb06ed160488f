package com.brirenex.commons.dataset.expr;

/**
 * A literal whose value prints through a standard pattern (dates and times); toString wraps the
 * formatted text in the literal's own syntax.
 */
public abstract class FormattableLiteral extends Literal {

	public FormattableLiteral(Object value, ObjectType type) {
		super(value, type);
	}

	/**
	 * The value in the literal's standard pattern, without quotes or prefix.
	 */
	public abstract String format();
}
