/*
 * A named output column paired with its expression.
 */
package com.brirenex.commons.commonQuery;

public interface CommonQueryField<ExprType> {
    public String getName();
    public ExprType getExpression();
}
