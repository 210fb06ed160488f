/*
 * Supplies report bucket and header expression text, plus the class name of each expression's
 * result.
 */
package com.brirenex.commons.dimengine;

public interface JRCategorizerAdapter {
	String getBucketExpression();
	String getBucketExpressionClass();
	String getHeaderExpression();
	String getHeaderExpressionClass();
}
