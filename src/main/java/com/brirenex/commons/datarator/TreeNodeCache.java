/*
 * Contract for storing, fetching and removing tree nodes keyed by a query, either as one tree, as
 * a row and column pair, or as one tree per axis.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.AxisName;

public interface TreeNodeCache {
    
    TreeNode getTreeNode(QueryKey query);
    TreeNode getTreeNode(QueryKey query, AxisName axis);
    void putTreeNode(QueryKey query, TreeNode rNode, TreeNode cNode);
    void putTreeNode(QueryKey query, TreeNode tree);
    void putTreeNode(QueryKey query, TreeNode tree, AxisName axis);
    void removeTreeNode(QueryKey queryKey);
    
}
