/*
 * Validation error for an expression that refers to object ids that do not exist, keeping the
 * expression, its location and the missing ids.
 */
package com.brirenex.commons.semantic.validate;

import java.util.List;

public class MissingFieldException extends DomainValidateException
{
    private final List<String> missingObjectIdList;
    private final String expressionString;
    private final ExpressionLocation expressionLocation;

    public MissingFieldException(String object, String expressionString, List<String> missingObjectIdList, ExpressionLocation expressionLocation)
    {
        super(object);
        // Keeps the caller's list without copying it.
        this.missingObjectIdList = missingObjectIdList;
        this.expressionString = expressionString;
        this.expressionLocation = expressionLocation;
    }

    public List<String> getMissingObjectIdList() {
        return missingObjectIdList;
    }

    public String getExpressionString() {
        return expressionString;
    }

    public ExpressionLocation getExpressionLocation() {
        return expressionLocation;
    }
}
