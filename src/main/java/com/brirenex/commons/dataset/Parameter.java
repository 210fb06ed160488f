/*
 * Read-only view of a named, typed parameter with a value and a default-value expression.
 */
package com.brirenex.commons.dataset;

public interface Parameter {

	String getName();

	String getType();

	Object getValue();

	String getDefaultValueExpression();

}
