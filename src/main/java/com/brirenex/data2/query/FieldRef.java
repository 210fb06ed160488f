/*
 * Named query element with an optional field name and expression.
 */
package com.brirenex.data2.query;

import java.util.Optional;

public interface FieldRef extends QueryElement {
    Optional<String> getFieldName();
    Optional<String> getExpression();
}
