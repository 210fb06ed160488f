/*
 * Carries an expression string and a string-to-string map of aggregate functions as a mutable
 * response object; the constructor and setter store the given map reference without copying it.
 */
package com.brirenex.commons.adhoc.dto;

import java.util.Map;

public class JsonValidateResponse {
    private String expression;
    private Map<String, String> aggregateFunctions;

    public JsonValidateResponse(String expression, Map<String, String> aggregateFunctions) {
        this.expression = expression;
        this.aggregateFunctions = aggregateFunctions;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public Map<String, String> getAggregateFunctions() {
        return aggregateFunctions;
    }

    public void setAggregateFunctions(Map<String, String> aggregateFunctions) {
        this.aggregateFunctions = aggregateFunctions;
    }
}
