/*
 * Turns parameter values into literal expressions by delegating to the evaluator's getLiteral, and
 * the operator context is ignored.
 */
package com.brirenex.commons.dataset.expr;

public class ParameterExpressionFactoryImpl implements ParameterExpressionFactory {

    public Expression createParameterExpression(ExpressionEvaluator evaluator, Object param) {
        return evaluator.getLiteral(param);
    }

    public Expression createParameterLiteral(ExpressionEvaluator evaluator, Operator operator, Object param) {
        return evaluator.getLiteral(param);
    }

    /**
     * Probes by building a literal and discarding it; only an IllegalArgumentException counts as
     * unsupported, and any other exception propagates.
     */
    public boolean supportsParameterValue(ExpressionEvaluator evaluator, Object param) {
        try {
            evaluator.getLiteral(param);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

}
