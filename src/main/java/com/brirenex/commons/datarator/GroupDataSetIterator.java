/*
 * Walks the rows of a GroupDataSet, one per group, and getSubIterator opens an iterator over the
 * current group's child, which is either a nested group level or a detail range.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetIterator;

public class GroupDataSetIterator extends RandomAccessDataSetIterator
{
    GroupDataSetIterator(GroupDataSet groupDataSet)
    {
        super(groupDataSet);
    }

    public DataSetIterator getSubIterator()
    {
        return getDataSet().getChildDataSet(index).getIterator();
    }

    @Override
    protected GroupDataSet getDataSet()
    {
        return (GroupDataSet)super.getDataSet();
    }
}
