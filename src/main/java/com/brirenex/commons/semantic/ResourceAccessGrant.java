/*
 * An access grant on a resource that holds a filter expression string, gets an Expression through
 * a supplied evaluator, and has two boolean options.
 */
package com.brirenex.commons.semantic;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;

public interface ResourceAccessGrant extends AccessGrant {

	public abstract String getFilterExpression();
	
	public abstract Expression getParsedExpression(ExpressionEvaluator evaluator);
	
	public abstract boolean isOrMultipleExpressions() ;
	
	public abstract boolean isForceJoin();
}
