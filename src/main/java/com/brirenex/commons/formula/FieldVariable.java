/*
 * Variable whose type information comes from the Field that its evaluator's resolver finds under
 * the variable's full name; with no such Field it reports NOT_SUPPORTED and the superclass Java
 * type. Properties become child FieldVariables that share the evaluator, created on first access
 * and stored on the parent, so a dotted path resolves level by level. Each lookup asks the
 * resolver again, and the evaluator must be a FieldResolvingExpressionEvaluator with a resolver
 * set.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.SrcSets;

public class FieldVariable extends Variable {

    public FieldVariable(FieldResolvingExpressionEvaluator expressionEvaluator, String name) {
        super(name);
        setEvaluator(expressionEvaluator);
    }

    public FieldVariable(FieldVariable parent, String name) {
        this(parent.getFieldExpressionEvaluator(), name);
        this.setParent(parent);
    }

    protected FieldResolvingExpressionEvaluator getFieldExpressionEvaluator() {
        return (FieldResolvingExpressionEvaluator) getEvaluator();
    }

    @Override
    public ObjectType getObjectType() {
        Field field = getField();
        if (field == null) {
            return ObjectType.NOT_SUPPORTED;
        } else {
            return getEvaluator().getObjectType(field.getType());
        }
    }

    @Override
    public String getJavaType() {
        Field field = getField();
        if (field == null) {
            return super.getJavaType();
        }
        return field.getType();
    }

    public Field getField() {
        String fieldName = getFullName();
        GenericFieldResolver<Field> resolver = getFieldExpressionEvaluator().getFieldResolver();
        // Tries the full name in its default quoting first, then with quoting turned off; the
        // result is null if neither finds a field.
        Field result = resolver.findField(fieldName);
        if (result == null) {
            result = resolver.findField(getFullName(QuoteType.NONE));
        }
        return result;
    }

    @Override
    public Expression getProperty(String name){
        Expression prop = super.getProperty(name);
        if (prop == null){
            prop = new FieldVariable(this, name);
            this.setProperty((Variable)prop);
        }
        return prop;
    }

    public boolean isDefined() {
        // A reference field counts as defined only when none of its sources is unresolved; any
        // other field counts as soon as it is found.
        if (getField() instanceof ReferenceDescriptor) {
            return !SrcSets.hasUnresolved(((ReferenceDescriptor) getField()).getSources());
        } else {
            return getField() != null;
        }
    }
}
