/*
 * Validation error for an expression that could not be parsed, keeping the raw text and where it
 * came from alongside the cause.
 */
package com.brirenex.commons.semantic.validate;

public class ExpressionParsingException extends DomainValidateException {
    private final String expressionString;
    private final ExpressionLocation expressionLocation;

    public ExpressionParsingException(String message, String expressionString, ExpressionLocation expressionLocation, Throwable cause) {
        super(message, cause);
        this.expressionString = expressionString;
        this.expressionLocation = expressionLocation;
    }

    public String getExpressionString() {
        return expressionString;
    }

    public ExpressionLocation getExpressionLocation() {
        return expressionLocation;
    }
}
