package com.brirenex.commons.dimengine;

/******************************************************************************
 * When rendering, this interface is context for a subtree of the dataset.
 * In a tabular or crosstab model, the row and column nodes represent logical
 * roots of tree interfaces. Underlying the crosstab's row-root nodes is a tree
 * of information that represents the row headers, to the left of the crosstab's
 * body. The column header-root nodes are crosstab column headers.
 * <p>
 * At any cell in a tabular or crosstabular view, this interface provides context
 * to any dimension results needed for evaluation or rendering at the coordinates
 * specified.
 *
 */
public interface TreeNodeContext {

	/**
	 * Gets the row node.
	 *
	 * @return the row node
	 */
	public TreeNode getRowNode();

	/**
	 * Gets the row.
	 *
	 * @return the row
	 */
	public Integer getRow();

	/**
	 * Gets the column node.
	 *
	 * @return the column node
	 */
	public TreeNode getColumnNode();

	/**
	 * Sets the row.
	 *
	 * @param row the new row
	 */
	public void set(int row);
	
	/**
	 * Sets the row node and row at the same time.
	 *
	 * @param rowNode the row node
	 * @param row the row
	 */
	public void set(TreeNode rowNode, int row);

	/**
	 * Sets the node.
	 *
	 * @param rowNode the row node
	 * @param columnNode the column node
	 */
	public void set(TreeNode rowNode, TreeNode columnNode);
	
}
