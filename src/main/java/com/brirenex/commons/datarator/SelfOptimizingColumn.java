/*
 * Stores a column's values in categorized form until they prove too varied, then moves them once
 * into a raw column from the factory and keeps writing there. While the column is categorized,
 * every 1024th write checks the ratio of distinct values to size. Reads and type queries go to
 * whichever column is current.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;

import java.util.Comparator;

public class SelfOptimizingColumn extends BaseColumnAdapter {

	public SelfOptimizingColumn(String className, DataColumnFactory columnFactory) throws DataSetException {
		super(className, columnFactory);
		setCattyColumn(new CategorizedColumn(className, columnFactory));
	}

	public void set(int index, Object value) throws DataSetException {
		// setCount only grows while the categorized column exists, and the check runs before the
		// current value is stored, so the copy holds the values up to the previous write. The size
		// test avoids dividing by zero, and the switch is one-way because the categorized column
		// is then dropped.
		if (hasCattyColumn() && ++setCount % CHECK_INTERVAL == 0) {
			if (getCategorizedColumn().size() > 0 && (double) getCategorizedColumn().cardinality()/getCategorizedColumn().size() > UNIQUE_VALUE_RATIO) {
				// switch to raw column; too many unique values
				rawColumn = (BaseColumnAdapter) getColumnFactory().createRawColumn(getTypeName());
				getColumnFactory().copy(getCategorizedColumn(), rawColumn);
				setCattyColumn(null);
			}				
		}
		if (rawColumn != null)
			rawColumn.set(index, value);
		if (hasCattyColumn())
			getCategorizedColumn().set(index, value);
		updateSize(index);
	}

	public DataColumn optimize() {
		return this;
	}
	
	private DataColumn getWorkingColumn() {
		return hasCattyColumn() ? getCategorizedColumn() : rawColumn;
	}
	
	public Object get(int row) {
		return getWorkingColumn().get(row);
	}
	
	public double getDouble(int row) {
		return getWorkingColumn().getDouble(row);
	}
	
	public int getInt(int row) {
		return getWorkingColumn().getInt(row);
	}

	public long getLong(int row) {
		return getWorkingColumn().getLong(row);
	}
	
	public Class getType() {
		return getWorkingColumn().getType();
	}

	public boolean cacheObjectVersionsOfPrimitives() {
		return getWorkingColumn().cacheObjectVersionsOfPrimitives();
	}

	public DataColumn withComparator(Comparator comp) {
		return getWorkingColumn().withComparator(comp);
	}

	private DataColumn rawColumn = null;
	private int setCount = 0;
	private static final int CHECK_INTERVAL = 1024;

}
