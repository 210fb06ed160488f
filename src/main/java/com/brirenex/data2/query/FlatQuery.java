/*
 * Query shape giving field references plus one filter expression string.
 */
package com.brirenex.data2.query;

import java.util.List;

public interface FlatQuery {
    List<FieldRef> getFields();
    String getFilterExpression();
}
