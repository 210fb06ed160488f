/*
 * Holds a query field's name and an expression of the type parameter in two mutable fields, set by
 * constructor or setters and read through the CommonQueryField getters.
 */
package com.brirenex.commons.commonQuery;

/**
 * A query field holding its name and an expression of the type parameter.
 */
public class BaseQueryField<ExprType> implements CommonQueryField<ExprType> {
    private String name;
    private ExprType expression;

    /**
     * Leaves both fields null until the setters run.
     */
    public BaseQueryField() {
    }

    public BaseQueryField(String name, ExprType expression) {
        this.name = name;
        this.expression = expression;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ExprType getExpression() {
        return expression;
    }

    public void setExpression(ExprType expression) {
        this.expression = expression;
    }
}
