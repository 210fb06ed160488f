/*
 * Marker type for select parts, extended by FlatSelect and MultiLevelSelect.
 */
package com.brirenex.commons.commonQuery;

public interface CommonSelect<ExprType> {
}
