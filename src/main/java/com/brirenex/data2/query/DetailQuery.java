/*
 * Query that exposes its field references as a list.
 */
package com.brirenex.data2.query;

import java.util.List;

public interface DetailQuery {
    List<FieldRef> getFields();
}
