package com.brirenex.commons.dataset.expr;

/** a Pushdowner's job is to rewrite an expression if necessary to simplify it in a way
 * that can be pushed down to a next level.
 */

public interface Pushdowner
{
    /** set the expression evaluator on which pushdown relies */
    void setExpressionEvaluator(ExpressionEvaluator eval);

    /** simplify expression, requesting pushdown if necessary.  If null returned, expression should
     * continue to be unpushed.
     */
    TwoLevelExpression pushDown(Expression expr);

}
