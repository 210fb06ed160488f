/*
 * Common contract for each node of a parsed expression tree: its kind, object and Java types,
 * named properties, value and translated text.
 */
package com.brirenex.commons.dataset.expr;

public interface Expression extends Cloneable {
	public enum ExpressionType { LITERAL, VARIABLE, RANGE, LIST, COMPARISON, LOGICAL, ARITHMETIC, IN, FUNCTION, FIELD, DATASET; };
	
	public ExpressionType getExpressionType();
	public ObjectType getObjectType();
	public String getJavaType();
	public Expression getProperty(String name);
	public Object getValue();

	public String toTranslatedString();
}
