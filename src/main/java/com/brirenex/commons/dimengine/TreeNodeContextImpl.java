/*
 * Tracks the current row and column position while tree nodes are evaluated over the data behind a
 * column adapter. set(parentRowNode, row) starts a new row, and set(rowNode, columnNode) lets a
 * caller supply nodes directly. getRowNode returns a supplied row node if one exists. Otherwise it
 * builds a child of the parent row node from the adapter's int-set for the current row. When
 * set(parentRowNode, row) is given a null parent, a node over the adapter's all() int-set is used
 * instead.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.BaseColumnAdapter;
import com.brirenex.commons.intset.IntSetFactory;

import java.io.Serializable;

public class TreeNodeContextImpl implements TreeNodeContext, Serializable {
	
	private TreeNode rowNode;
	
	private TreeNode parentRowNode;
	
	private TreeNode columnNode;
	
	private Integer row;
	
	private BaseColumnAdapter columnAdapter;
	
	public TreeNodeContextImpl(BaseColumnAdapter columnAdapter) {
		this.columnAdapter = columnAdapter;
	}
	
	protected IntSetFactory getIntSetFactory() {
		return columnAdapter.getIntSetFactory();
	}

	/**
	 * With no supplied row node, a new node is built on every call. The row must be set first,
	 * because unboxing a null row throws NullPointerException.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public TreeNode getRowNode() {
		//
		// Check to see if this node was created by the client
		//
		if (rowNode != null) {
			return rowNode;
		}
		//
		// No TreeNode provided by client so create one for the current row under the parent row node
		//
		return TreeNodeFactory.newTreeNodeImpl(getParentRowNode(),
				getIntSetFactory().get(row.intValue()));
	}

	private TreeNode getParentRowNode() {
		return parentRowNode;
	}

	public Integer getRow() {
		return row;
	}

	public TreeNode getColumnNode() {
		return columnNode;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void set(TreeNode parentRowNode, int row) {
		if (parentRowNode == null) {
			parentRowNode = TreeNodeFactory.newTreeNodeImpl(getIntSetFactory().all());
		}
		this.parentRowNode = parentRowNode;
		this.row = row;
		// Clearing rowNode here keeps a node supplied for an earlier row from being returned for
		// this new row.
		this.rowNode = null;
	}

	public void set(int row) {
		// Unlike set(parentRowNode, row), this leaves rowNode alone, so a node the client supplied
		// still takes precedence in getRowNode.
		this.row = row;
	}

	public void set(TreeNode rowNode, TreeNode columnNode) {
		this.rowNode = rowNode;
		this.columnNode = columnNode;
	}

}
