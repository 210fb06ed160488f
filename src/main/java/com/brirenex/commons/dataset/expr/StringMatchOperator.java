/*
 * Declares the names of the string-matching functions startsWith, endsWith and contains. It fixes
 * them as two-argument function expressions whose string rendering is inherited unchanged from
 * GenericFunction.
 */
package com.brirenex.commons.dataset.expr;

public class StringMatchOperator extends GenericFunction {

    public static final String STARTS_WITH = "startsWith";
    public static final String ENDS_WITH = "endsWith";
    public static final String CONTAINS = "contains";

    public boolean isAnyAry() {
        return false;
    }

    public boolean isBinary() {
        return true;
    }

    public boolean isUnary() {
        return false;
    }
    
    public Expression.ExpressionType getExpressionType() {
        return Expression.ExpressionType.FUNCTION;
    }

    public String toBaseString() {
        return super.toBaseString();
    }

    public String toBaseTranslatedString() {
        return super.toBaseTranslatedString();
    }
}
