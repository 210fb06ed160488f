package com.brirenex.commons.dataset.expr;

/**
 * Turns parameter values into expressions. Callers check supportsParameterValue first, because
 * creation can fail for unsupported values.
 */
public interface ParameterExpressionFactory {

    /** return true if the given object can be converted to an expression for expr eval.
     * */
    boolean supportsParameterValue(ExpressionEvaluator evaluator, Object param);

    /**
     * Create parameter expression typically for a bare parameter (outside of an operator context)
     * @return an Expression representing the value
     */
    Expression createParameterExpression(ExpressionEvaluator evaluator, Object param);

    /**
     * create param literal - this is used within an operator context, and can be used to modify the literal based
     * on the operator to the right or left.
     */
    Expression createParameterLiteral(ExpressionEvaluator evaluator, Operator operator, Object param);

}
