/*
 * Expression evaluator that creates a FieldVariable for any name it has no variable for, so names
 * in an expression are resolved against fields through the resolver held here. The resolver is
 * either set directly or, when none is set, copied from a base evaluator of the same class during
 * setBase.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;

public class FieldResolvingExpressionEvaluator extends ExpressionEvaluator {


    private GenericFieldResolver<Field> fieldResolver;


    public FieldResolvingExpressionEvaluator() {
        super();
    }

    public FieldResolvingExpressionEvaluator(ExpressionEvaluator base) {
        super(base);

    }

    /**
     * Returns the variable for the given name, creating a field variable if none exists.
     *
     * @param name variable short name
     * @return the variable registered under the name
     */
    @Override
    public Variable getVariable(String name) {
        return getVariable(name, null);
    }

    public Variable getVariable(String name, Variable.QuoteType quoteType) {
        Variable v = super.getVariable(name);
        // Only a missing name gets a new FieldVariable; an existing variable is returned as it is
        // and keeps its own quote type.
        if (v == null) {
            v = new FieldVariable(this, name);
            if (quoteType != null) {
                v.setQuoteType(quoteType);
            }
            setVariable(v);
        }
        return super.getVariable(name);
    }

    public void setFieldResolver(GenericFieldResolver<Field> fieldResolver) {
        this.fieldResolver = fieldResolver;
    }

    public GenericFieldResolver<Field> getFieldResolver() {
        return fieldResolver;
    }

    @Override
    public void setBase(ExpressionEvaluator base) {
        super.setBase(base);
        // An explicitly set resolver is never replaced, and the base's resolver is copied at this
        // call only, so later changes to the base's resolver are not seen here.
        if (this.fieldResolver == null && base instanceof FieldResolvingExpressionEvaluator) {
            this.fieldResolver = ((FieldResolvingExpressionEvaluator) base).getFieldResolver();
        }
    }
}
