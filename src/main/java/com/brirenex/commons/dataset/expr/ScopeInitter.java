package com.brirenex.commons.dataset.expr;

/**
 * Fills an evaluator's scope (variables, parameters) when its initter list is set.
 */
public interface ScopeInitter {
	void init(ExpressionEvaluator evaluator);
}
