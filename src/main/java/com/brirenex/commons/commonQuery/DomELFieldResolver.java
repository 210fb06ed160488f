/*
 * Parses each field's text expression into an Expression with the given evaluator and keeps the
 * field's name.
 */
package com.brirenex.commons.commonQuery;

import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;

public class DomELFieldResolver implements QueryFieldResolver<String, Expression> {
    private ExpressionEvaluator eval;
    
    public DomELFieldResolver(ExpressionEvaluator eval) {
        this.eval = eval;
    }

    @Override
    public CommonQueryField<Expression> resolve(CommonQueryField<String> field) {
        try {
            Expression expr = eval.parseExpression(field.getExpression());
            return new ResolvedQueryField(field.getName(), expr);
        } catch (DomELParsingException e) {
            return new ResolvedQueryField(field.getName(),new ResolutionErrorImpl(e.getMessage()));
        }
    }
}
