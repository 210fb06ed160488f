/*
 * Builds ExpressionBuilder instances that all share one configured ExpressionFunctionWrapper. Each
 * builder is paired either with a derived evaluator taken from the configured evaluator or with an
 * evaluator the caller supplies. The evaluator must be set before the no-argument create method is
 * called, because that method calls into it.
 */
package com.brirenex.commons.semantic.rule.expression;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExpressionBuilderFactory {
	private ExpressionEvaluator expressionEvaluator;
	private ExpressionFunctionWrapper expressionFunctionWrapper;
	protected final Log log =  LogFactory.getLog(getClass());

	public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}	
	
	/**
	 * Each call asks the configured evaluator for a derived evaluator instead of handing the
	 * configured evaluator itself to the builder.
	 */
	public ExpressionBuilder createExpressionBuilder() {
		return new ExpressionBuilder(expressionEvaluator.getDerivedEvaluator(),
				expressionFunctionWrapper);
	}
	
	/**
	 * Uses the given evaluator as is, with no derivation, together with the shared function
	 * wrapper.
	 */
	public ExpressionBuilder createExpressionBuilder(ExpressionEvaluator expressionEvaluator) {
		return new ExpressionBuilder(expressionEvaluator, expressionFunctionWrapper);
	}

	public ExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}

	public ExpressionFunctionWrapper getExpressionFunctionWrapper() {
		return expressionFunctionWrapper;
	}

	public void setExpressionFunctionWrapper(
			ExpressionFunctionWrapper expressionFunctionWrapper) {
		this.expressionFunctionWrapper = expressionFunctionWrapper;
	}	
}
