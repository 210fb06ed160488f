package com.brirenex.commons.dimengine;

import com.brirenex.commons.intset.IntSet;

import java.util.HashMap;

public class TreeNodeFactory {
	
	/**
	 * This node has no parent, so no root or sorter is copied into it.
	 */
	public static TreeNode newTreeNodeImpl(IntSet set) {
		return new TreeNodeImpl(set);
	}
	
	public static TreeNode newTreeNodeImpl(TreeNode parent, DimensionMember member) {
		TreeNodeImpl newNode = new TreeNodeImpl(parent, member);
		return setRootFromParent(parent, newNode);
	}
	
	public static TreeNode newRootTreeNodeImpl(DimensionMember member) {
		// Note, we need a new rows map and column map for root node as these maps are accumulated 
		// to for all new tree nodes (as the global maps for the tree)
		return new TreeNodeImpl(null, member, new HashMap(), new HashMap());
	}

	public static TreeNode newTreeNodeImpl(TreeNode parent, IntSet bitSet) {
		TreeNodeImpl newNode = new TreeNodeImpl(parent, bitSet);
		return setRootFromParent(parent, newNode);
	}
	
	/**
	 * A child shares its parent's root and sorter. With a null parent, the node keeps whatever its
	 * constructor set.
	 */
	private static TreeNode setRootFromParent(TreeNode parent, TreeNode newNode) {
		if (parent != null) {
			newNode.setRoot(parent.getRoot());
			newNode.setSorter(parent.getSorter());
		}
		return newNode;
	}

	/**
	 * This node does not go through setRootFromParent, so it gets no root or sorter from here.
	 */
	public static TreeNode newOlap4jTreeNode(TreeNode parent,
			DimensionMember member) {
		return new Olap4jTreeNode(parent, member);
	}

}
