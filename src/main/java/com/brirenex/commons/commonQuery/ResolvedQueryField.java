/*
 * Field holding a parsed expression, or a placeholder expression plus the error that stopped
 * parsing.
 */
package com.brirenex.commons.commonQuery;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.ObjectType;

import java.util.Optional;

public class ResolvedQueryField extends BaseQueryField<Expression> {
    /**
     * One shared null literal stands in as the expression of every field that failed to resolve.
     */
    private static final Expression errExpression = new Literal(null, ObjectType.NULL);
    /**
     * Empty unless the error constructor was used. Check it before relying on the expression.
     */
    private Optional<ResolutionError> error = Optional.empty();
    
    public ResolvedQueryField(String name, Expression expr) {
        super(name, expr);
    }

    public ResolvedQueryField(String name, ResolutionError error) {
        this(name, errExpression);
        this.error=Optional.of(error);
    }

    public Optional<ResolutionError> getError() {
        return error;
    }

    
}
