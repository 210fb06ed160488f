/*
 * Contract for building an iterator over tree nodes from a root and an edge, optionally across the
 * full tree.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dimengine.TreeNode;

import java.util.Iterator;

public interface TreeNodeIteratorFactory 
{
	Iterator<TreeNode> createNodeIterator(TreeNode root, int edge, boolean fullTree);
}
