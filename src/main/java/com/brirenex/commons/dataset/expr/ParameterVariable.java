/*
 * A substitution variable whose Java type can be pinned at construction; when no type is given, or
 * null is given, it reports the type inherited from SubstitutionVariable.
 */
package com.brirenex.commons.dataset.expr;

public class ParameterVariable extends SubstitutionVariable {

    private String javaType;

    public ParameterVariable(String name, Expression expr, String javaType) {
        super(name, expr);
        this.javaType = javaType;
    }

    public ParameterVariable(String name, Expression expr) {
        this(name, expr, null);
    }

    public String toTranslatedString() {
        // translation is a no-op, so don't bother with one
        return toString();
    }

    public String getJavaType() {
        if (javaType != null)
            return javaType;
        return super.getJavaType();
    }

}
