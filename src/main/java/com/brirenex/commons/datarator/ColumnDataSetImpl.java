/*
 * Column-oriented dataset that also implements the dataset package's ColumnDataSet interface.
 * Column metadata lives in the parent class while values live in DataColumn objects held at
 * matching indices in columnList. Columns come from the DataColumnFactory by type name, setObject
 * writes a value and stretches the row count, and optimize swaps in each column's optimized form.
 * The same factory also supplies the IntSetFactory, and custom serialization carries the column
 * list, row count and factory.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.intset.IntSetFactory;
import com.brirenex.commons.query.AxisName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ColumnDataSetImpl extends AbstractRandomAccessDataSet
		implements com.brirenex.commons.dataset.ColumnDataSet, Serializable {

	private static Logger log = LogManager.getLogger(ColumnDataSetImpl.class);

	private List<DataColumn> columnList;
	private int rowCount;
	private DataColumnFactory columnFactory;

	public ColumnDataSetImpl(DataColumnFactory columnFactory){
		this.columnList = new ArrayList<>();
		this.rowCount = 0;
		setColumnFactory(columnFactory);

	}

	protected List<DataColumn> getColumnList() {
		return columnList;
	}

	protected void setColumnList(List<DataColumn> columns) {
		this.columnList = columns;
	}

	protected void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	@Override
	public void addColumnInfo(ColumnInfo info) {
		try {
			DataColumn col = columnFactory.create(info.getType());
			addColumnInfo(info, col);
		} catch (DataSetException e) {
			// A failure to create the column is rethrown unchecked as IllegalArgumentException
			// with the type name in the message.
			throw new IllegalArgumentException(
					"exception creating column for " + info.getType());
		}
	}

	public void addColumnInfo(ColumnInfo info, DataColumn col) {
		super.addColumnInfo(info);
		if (columnList == null) {
			// Recreated here if setColumnList left the list null.
			this.columnList = new ArrayList<>();
		}
		int index = getColumnIndex(info.getName());
		// The parent info is registered first, then the index returned for the name picks the
		// slot: equal to the list size appends, any smaller index replaces. For example, with
		// three columns a new name giving index 3 appends a fourth column.
		if (index == columnList.size()) {
			columnList.add(col);
		} else {
			columnList.set(index, col);
		}
	}

	@Override
	public DataColumn getColumn(int i) {
		return columnList.get(i);
	}

	@Override
	public DataColumn getColumn(String name) {
		return getColumn(getColumnIndex(name));
	}

	public void setColumn(String name, DataColumn col) {
		setColumn(getColumnIndex(name), col);
	}
	public void setColumn(int index, DataColumn col) {
		// The index must already exist, since List.set replaces an element and never appends.
		columnList.set(index, col);
	}
	@Override
	public Object getObject(int row, int column) {
		DataColumn ca = columnList.get(column);
		return ca.get(row);
	}
	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public Object getObject(int row, String column) {
		return getObject(row, getColumnIndex(column));
	}

	@Override
	public TreeNode getTreeNode() {
		return null;
	}

	public void setObject(int row, int column, Object value) throws DataSetException {
		// The count is updated before the column write, so writing row 4 into an empty set reports
		// 5 rows even if the write fails.
		updateRowCount(row);
		getColumn(column).set(row, value);
	}

	protected void updateRowCount(int row) {
		// Only grows the count; a write to a lower row leaves it unchanged.
		if (row >= rowCount) {
			rowCount = row + 1;
		}
	}

	public void setObject(int row, String column, Object value) throws DataSetException {
		setObject(row, getColumnIndex(column), value);
	}

	protected void optimize() {
		for (int i = 0; i < columnList.size(); ++i) {
			DataColumn dc = columnList.get(i);
			// Columns may return themselves from optimize, in which case the slot is simply set to
			// the same object.
			columnList.set(i, dc.optimize());
		}
	}

	@Override
	public Object getCacheKey() {
		return null;
	}

	public DataColumnFactory getColumnFactory() {
		return columnFactory;
	}

	public void setColumnFactory(DataColumnFactory columnFactory) {
		this.columnFactory = columnFactory;
	}

	public IntSetFactory getIntSetFactory(){
		// Returns whatever the column factory supplies, so the factory must be set before this is
		// called.
		return getColumnFactory().getIntSetFactory();
	}


	private void writeObject(ObjectOutputStream stream) throws IOException{
		// The write order here must match the read order in readObject; the int row count goes out
		// boxed as an Integer and is unboxed on reading.
		stream.writeObject(columnList);
		stream.writeObject(rowCount);
		stream.writeObject(columnFactory);

	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream stream) throws IOException,
	ClassNotFoundException {
		columnList = (List<DataColumn>) stream.readObject();
		rowCount = (Integer) stream.readObject();
		columnFactory = (DataColumnFactory) stream.readObject();
	}


	@Override
	public String findDateField() {
		return null;
	}

	@Override
	public AxisName getDateFieldAxis() {
		return null;
	}
}
