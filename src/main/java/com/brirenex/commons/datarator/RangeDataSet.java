/*
 * Presents the rows from start up to end of a parent HierarchicalDataSet as a random-access data
 * set of its own, shifting each row number by start before asking the parent. Column metadata,
 * date-field lookup and scoped aggregates pass straight to the parent. Unscoped aggregates and
 * cell reads use this range's tree node, which is fetched once from the parent at start. The row
 * count is also capped by the max rows copied from the parent.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.HierarchicalDataSet;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.AxisName;

import java.io.Serializable;
import java.util.List;

class RangeDataSet extends AbstractRandomAccessDataSet implements HierarchicalDataSet, Serializable {

	RangeDataSet(HierarchicalDataSet ds, int start, int end) {
		parentDS = ds;
		this.start = start;
		this.end = end;
		setMaxRows(parentDS.getMaxRows());
	}
	
	public int getRowCount() {
		return Math.min(getMaxRows(), end - start);
	}

	public int getColumnCount() {
		return parentDS.getColumnCount();
	}

	public ColumnInfo getColumnInfo(int index) {
		return parentDS.getColumnInfo(index);
	}

	public ColumnInfo getColumnInfo(String colName) {
		return parentDS.getColumnInfo(colName);
	}

	public List<ColumnInfo> getColumnInfoList() {
		return parentDS.getResultSetColumnList();
	}

	public int getColumnIndex(String colName) {
		return parentDS.getColumnIndex(colName);
	}

	public Object getObject(int row, int column) {
		// Rows outside 0 to getRowCount()-1 give null instead of reaching the parent; with start
		// 10 and end 20, row 2 reads parent row 12 and row 10 gives null.
		if (row < 0 || row >= getRowCount()) return null;
		return parentDS.getObject(getTreeNode(),start + row,getColumnInfo(column));
	}

	public Object getObject(int row, String column) {
		return getObject(row, getColumnIndex(column));
	}

	/**
	 * Unlike the two-argument form, this one skips the bounds check but still offsets the row by
	 * start.
	 */
	public Object getObject(TreeNode parentNode, int row, ColumnInfo ci) {
		return parentDS.getObject(parentNode, start + row, ci);
	}

	public Object getAggregateValue(String name, String aggr, TreeNode scope) {
		return parentDS.getAggregateValue(name, aggr, scope);
	}

	public Object getAggregateValue(String name, String aggr,
			String axisColName, TreeNode scope) {
		return parentDS.getAggregateValue(name, aggr, axisColName, scope);
	}

	public Object getAggregateValue(String name, String aggr) {
		return parentDS.getAggregateValue(name, aggr, getTreeNode());
	}

	public Object getAggregateValue(String name, String aggr, String axisColName) {
		return parentDS.getAggregateValue(name, aggr, axisColName, getTreeNode());
	}

	public TreeNode getTreeNode() {
		if (treeNode == null)
			treeNode = parentDS.getTreeNode(start);
		return treeNode;
	}
	
	/**
	 * The parameter hides the field: it is a row within this range, which mapRow converts to the
	 * parent's row numbering. It is then looked up among the children of this range's node, and an
	 * exception is thrown if no child holds it.
	 */
	public TreeNode getTreeNode(int start) {
		for (TreeNode node : getTreeNode().getChildren()) {
			if (node.getSet().get(mapRow(start)))
				return node;
		}
		throw new RuntimeException("start bit " + start + " not found");
	}
	
	public int mapRow(int i) {
		return parentDS.mapRow(start+i);
	}
	
	public DataSetIterator getTopLevelIterator() {
		throw new RuntimeException("getGroupIterator() only supported in top-level dataset"); 
	}
	
	public String findDateField() {
		return parentDS.findDateField();
	}
	public AxisName getDateFieldAxis() {
		return null;
	}

	public PagingRange getPagingRange() {
	    return pagingRange;
    }
	public void setPagingRange(PagingRange pagingRange) {
	    this.pagingRange = pagingRange;
    }

	protected HierarchicalDataSet parentDS;

	protected int start, end;
	private TreeNode treeNode;
	private PagingRange pagingRange;
}
