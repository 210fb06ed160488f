/*
 * Iterates only the rows of a ColumnDataSetImpl whose numbers bi produces from a BitSet, reading
 * each cell straight from the matching column at currentRow. rewind replaces bi with a new one
 * built over the same set, while close, cancel and getSubIterator do nothing.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;

import java.util.BitSet;
import java.util.List;

public class RandomAccessSubsetIterator extends AbstractDataSetIterator {

	public RandomAccessSubsetIterator(ColumnDataSetImpl ds, BitSet set) {
		this.ds = ds;
		this.set = set;
		bi = new Biterator(set);
	}

	@Override
    protected DataSet getDataSet() {
		return ds;
    }

	public boolean next() {
		if (bi.hasNext()) {
			currentRow = bi.next();
			return true;
		}
		return false;
	}

	public Object getObject(String colName) throws DataSetException {
		return ds.getColumn(colName).get(currentRow);
	}

	public Object getObject(int index) throws DataSetException {
		return ds.getColumn(index).get(currentRow);
	}

	public DataSetIterator getSubIterator() {
		return null;
	}

	public List<ColumnInfo> getColumnInfoList() {
		return ds.getResultSetColumnList();
	}

	public void close() {
	}

	public void cancel() {
	}

	public int getColumnIndex(String colName) {
		return ds.getColumnIndex(colName);
	}

	public void rewind() {
		bi = new Biterator(set);
	}

	private BitSet set;
	protected Biterator bi; // bitset iterator that actually drives the thing
	/**
	 * Stays -1 until next first succeeds, so a read made before that asks the column for row -1.
	 */
	int currentRow = -1;
	protected ColumnDataSetImpl ds;
}
