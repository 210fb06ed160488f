/*
 * Pairs an expression string with a type of the generic parameter.
 */
package com.brirenex.commons.query;

public interface Filter<FilterContext> {

	String getExpression();
	
	FilterContext getType();
	
}
