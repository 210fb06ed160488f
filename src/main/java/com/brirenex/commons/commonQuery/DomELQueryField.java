/*
 * Text-expression field whose expression falls back to its name when none is set.
 */
package com.brirenex.commons.commonQuery;

public class DomELQueryField extends BaseQueryField<String> {
    
    public DomELQueryField() {
    }

    public DomELQueryField(String name, String expression) {
        super(name, expression);
    }

    @Override
    public String getExpression() {
        // For example, name "price" with a null expression yields "price" as the expression.
        return super.getExpression() != null ? super.getExpression() : getName();
    }
}
