package com.brirenex.commons.dataset;

import com.brirenex.commons.dimengine.TreeNode;

/**
 * The DataSetIterator is iterator interface for iterating over a data set.
 */
public interface DataSetIterator extends FlatDataSetIterator {

    /**
     * Adds hierarchical navigation to the flat cursor.
     */
    DataSetIterator getSubIterator();

    TreeNode getTreeNode();

}
