/*
 * Callback contract for walking a multi-level dataset, with start and finish calls around a group
 * member and a call that visits detail ranges.
 */
package com.brirenex.commons.datarator;

public interface MultiLevelDatasetVisitor{

    public void startGroupMember(GroupDataSet dataSet);
    public void finishGroupMember(GroupDataSet detailDataSet);
    public void visitDetails(RangeDataSet detailDataSet);

}
