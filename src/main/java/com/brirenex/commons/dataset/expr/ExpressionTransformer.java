package com.brirenex.commons.dataset.expr;

/**
 * Rewrites an expression tree into a new one (see ExpressionTransformerImpl); a transformer
 * configured as a bean is bound to the evaluator that uses it.
 */
public interface ExpressionTransformer {
    Expression get(Expression expr);

    void setExpressionEvaluator(ExpressionEvaluator evaluator);
}
