/*
 * Writes a value into the expression as a quoted string literal, escaped by Java string rules.
 */
package com.brirenex.commons.semantic;

import org.apache.commons.lang.StringEscapeUtils;

public class StringExpressionBuilder extends ExpressionBuilder {
    @Override
    protected void check(Object value) {
        super.check(value);
    }

    @Override
    protected void buildExpression(Object value) {
        beginQuote();
        expression.append(escape(value));
        endQuote();
    }

    /**
     * Escapes the value's toString form; for example, ab"c is written as ab\"c inside the quotes.
     */
    private String escape(Object value) {
        String escapedValue = value.toString();
        return StringEscapeUtils.escapeJava(escapedValue);
    }
}
