/*
 * A query column that gives its item id, its resource id and an expression string.
 */
package com.brirenex.commons.semantic;

public interface QueryField extends IdentifiedObject {

	public abstract String getItemId();

	public abstract String getResourceId();

	public abstract String getExpression();
	
}
