/*
 * Exposes an expression as a single string value.
 */
package com.brirenex.data2.query;

public interface FieldExpression {
    String getExpression();
}
