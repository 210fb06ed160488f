/*
 * Base for data set iterators. It forwards column lookups to the data set returned by getDataSet
 * and gives default behaviour for the rest: null sub-iterator and tree nodes, no-op close, cancel
 * and caching, and a rewind that throws.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dimengine.TreeNode;

import java.io.Serializable;
import java.util.List;

public abstract class AbstractDataSetIterator implements DataSetIterator, Serializable {
    protected abstract DataSet getDataSet();

    public int getColumnIndex(String name) {
        return getDataSet().getColumnIndex(name);
    }

    public List<ColumnInfo> getColumnInfoList() {
        // Returns only the result-set columns, while the index and name lookups here consult all
        // of the data set's columns.
        return getDataSet().getResultSetColumnList();
    }

    public ColumnInfo getColumnInfo(String colName) {
       return getDataSet().getColumnInfo(colName);
    }

    public ColumnInfo getColumnInfo(int index) {
        return getDataSet().getColumnInfo(index);
    }

    public DataSetIterator getSubIterator() {
        return null;
    }

    public void close() {
    }

    public void cancel() {
    }

    public void setCacheable(boolean cachable) {
    }

    public void rewind() {
        // Subclasses that can restart iteration must override this.
        throw new UnsupportedOperationException("can't rewind on this iterator");
    }

    // DataSetIterator
    public TreeNode getTreeNode() {
        return null;
    }

    public TreeNode getTreeNode(TreeNode node, int nodeLevel) {
        return null;
    }
}
