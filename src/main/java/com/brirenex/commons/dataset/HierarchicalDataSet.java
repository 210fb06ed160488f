/*
 * A random-access, sortable data set arranged as a tree of nodes: aggregates can be computed
 * beneath a parent node, optionally with a filter, values are read per node and column, and row
 * indexes are mapped to tree nodes or to other rows.
 */
package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dimengine.TreeNode;

public interface HierarchicalDataSet extends RandomAccessDataSet, SortableDataSet {

    public Object getAggregateValue(String column, String functionName, TreeNode parentNode);

    public Object getAggregateValue(String column, String functionName, String filter, TreeNode parentNode);

    @Override
    public TreeNode getTreeNode();

    public Object getObject(TreeNode node, int columnIndex, ColumnInfo info);

    public TreeNode getTreeNode(int rowIndex);
    
    public int mapRow(int rowIndex);

    public DataSetIterator getTopLevelIterator();
}
