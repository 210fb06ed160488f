/*
 * Select built from an ordered list of levels instead of flat groups.
 */
package com.brirenex.commons.commonQuery;

import java.util.List;

public interface MultiLevelSelect<ExprType> extends CommonSelect<ExprType> {
    public List<CommonLevel<ExprType>> getLevels();
}
