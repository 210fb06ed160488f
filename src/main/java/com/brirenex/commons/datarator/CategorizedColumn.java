package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.commons.intset.MutableIntSet;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * this is a caching column definition which assumes that the same value is
 * repeated often. this is useful for things that where there are larger
 * numbers of data elements than discrete values. Examples include: types,
 * enumerations and flags. The original example of this is state codes: there
 * are only a few states but millions of location values
 *
 */
public class CategorizedColumn extends BaseColumnAdapter {
	private static final long serialVersionUID = -7079437970984627199L;

	public static final String PROP_ROW_SET_INIT_GRANULARITY = "rowSetInitGranularity";


	/**
	 * Codes are handed out in order of first appearance, so they always run densely from 0 to
	 * cardinality minus one.
	 */
	private TObjectIntHashMap<Object> uniqueValueMap; // key = value in column
	// value = numeric
	// code
	private BaseColumnAdapter uniqueValueColumn; // unique values in column
	/**
	 * Built on first use, and not serialized.
	 */
	private transient BaseColumnAdapter uniqueObjectValueList; // unique values
	// as objects
	/**
	 * valueIndices is the pointers from each row entry (value index integer) to
	 * the uniqueValueList (above) which is the deduplicates list of the values
	 * for a list
	 */
	private DataColumnFactory.IntegerAdapter valueIndices;
	/**
	 * Built on the first unique() call, and not serialized.
	 */
	private transient Set uniqueCollection;

	/**
	 * One slot per value code, filled lazily by getRowSet, and not serialized.
	 */
	private transient IntSet[] rowSets;
	private int rowSetInitGranularity = 1024;

	protected CategorizedColumn() {
		// default no arg constructor
	}

	public CategorizedColumn(String className, DataColumnFactory columnFactory) throws DataSetException {
		super(className, columnFactory);
		uniqueValueMap = new TObjectIntHashMap<Object>();
		uniqueValueColumn = (BaseColumnAdapter) columnFactory.createRawColumn(
				className);
		valueIndices = new DataColumnFactory.IntegerAdapter();

		// read these from the column factory properties
		String rsigProp = columnFactory.getProperty(PROP_ROW_SET_INIT_GRANULARITY);
		// The property must parse as an integer; any other text throws NumberFormatException here.
		if (rsigProp != null) setRowSetInitGranularity(Integer.valueOf(rsigProp));
	}

	public void setRowSetInitGranularity(Integer rowSetInitGranularity) {
		this.rowSetInitGranularity = rowSetInitGranularity;
	}


	@Override
	public void set(int index, Object value) throws DataSetException {
		// Converting first means inputs that convert to the same column value share one code.
		Object asColumnValue = uniqueValueColumn.convert(value);
		int valueIndex;
		if (uniqueValueMap.containsKey(asColumnValue)) {
			valueIndex = uniqueValueMap.get(asColumnValue);
		} else {
			// A new value takes the current map size as its code. The first distinct value gets 0
			// and the next gets 1, which matches its slot in uniqueValueColumn.
			valueIndex = uniqueValueMap.size();
			uniqueValueMap.put(asColumnValue, valueIndex);
			uniqueValueColumn.set(valueIndex, asColumnValue);
		}
		// Each row stores only the code, so repeated values cost one int per row.
		valueIndices.set(index, valueIndex);
	}

	@Override
	public DataColumn optimize() {
		// Returning itself keeps the shared codes that compare, unique and getRowSet rely on.
		return this; // we want to get the benefits of the classification!
	}

	@Override
	public CategorizedColumn getCategorizedColumn() {
		return this;
	}

	@Override
	public DataColumn withComparator(Comparator comp) {
		return new CollatedCategorizedStringColumn(this, (Collator) comp);
	}

	protected DataColumnFactory.IntegerAdapter getValueIndices() {
		return valueIndices;
	}


	protected BaseColumnAdapter getUniqueValueList() {
		return uniqueValueColumn;
	}

	protected TObjectIntHashMap<Object> getUniqueValueMap() {
		return uniqueValueMap;
	}

	@Override
	public Object get(int row) {
		int valueIndex = valueIndices.getInt(row);
		// When the unique column keeps object forms of primitives, each distinct value is boxed
		// once and reused for every row that holds it.
		if (!uniqueValueColumn.cacheObjectVersionsOfPrimitives()) {
			return uniqueValueColumn.get(valueIndex);
		}
		if (uniqueObjectValueList == null) {
			try {
				uniqueObjectValueList = (BaseColumnAdapter) getColumnFactory().createRawColumn(
						"java.lang.Object");
			} catch (DataSetException e) {
				throw new IllegalArgumentException("unexpected error creating object column", e);
			}
		}
		Object value = uniqueObjectValueList.get(valueIndex);
		// A null from the unique column is never cached, so it is read again on each call.
		if (value == null) {
			value = uniqueValueColumn.get(valueIndex);
			if (value != null) {
				try {
					uniqueObjectValueList.set(valueIndex, value);
				} catch (DataSetException e) {
					throw new IllegalArgumentException("unexpected error setting object");
				}
			}
		}
		return value;
	}

	@Override
	public double getDouble(int row) {
		return uniqueValueColumn.getDouble(valueIndices.getInt(row));
	}

	@Override
	public int getInt(int row) {
		return uniqueValueColumn.getInt(valueIndices.getInt(row));
	}

	@Override
	public long getLong(int row) {
		return uniqueValueColumn.getLong(valueIndices.getInt(row));
	}

	@Override
	public int cardinality() {
		// This counts distinct values, not rows.
		return uniqueValueColumn.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object max() {
		// Only the distinct values are scanned, with nulls ordered first. An empty column gives
		// null.
		Collection unique = unique();
		if (unique.size() > 0) {
			return Collections.max(unique, AbstractDataSet.getNullsFirstComparator());
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object min() {
		Collection unique = unique();
		if (unique.size() > 0) {
			return Collections.min(unique, AbstractDataSet.getNullsFirstComparator());
		}
		return null;
	}

	@Override
	public int size() {
		return valueIndices.size();
	}

	@Override
	public synchronized Collection unique() {
		if (uniqueCollection == null) {
			uniqueCollection = new LinkedHashSet();
			for (int i = 0; i < uniqueValueColumn.size(); ++i) {
				uniqueCollection.add(uniqueValueColumn.get(i));
			}
			uniqueCollection = Collections.unmodifiableSet(uniqueCollection);
		}
		return uniqueCollection;
	}


	/**
	 * @return the type of the unique values column
	 */
	@Override
	public Class getType() {
		return uniqueValueColumn.getType();
	}


	/**
	 * get row set for the value<br>
	 * row sets are built lazily, for a block of rowSetInitGranularity unique
	 * values in a single pass over the rows<br>
	 *
	 * @param value the value to find
	 * @return the rows holding the value, or null if the value is not in the column
	 */
	@Override
	public IntSet getRowSet(Object value){

		Integer valueIndex = uniqueValueMap.containsKey(value) ? uniqueValueMap.get(value) : null;
		if (valueIndex == null) return null;
		if (rowSets == null) {
			// The array is sized to the cardinality at the time of the first call.
			rowSets = new IntSet[this.cardinality()];
		}
		if (rowSets[valueIndex] == null) {
			// One pass over all rows fills a whole block of neighbouring codes. With granularity
			// 1024 and code 2500, the block is codes 2048 to 3071, capped at the cardinality.
			int startRowSet = valueIndex - (valueIndex %  rowSetInitGranularity);
			int endRowSet = Math.min(startRowSet + rowSetInitGranularity, cardinality());
			int nRowSets = endRowSet - startRowSet;
			MutableIntSet[] newRowSets = new MutableIntSet[nRowSets];
			for (int i = 0; i < nRowSets; ++i) {
				newRowSets[i] = getIntSetFactory().emptyMutable(cardinality());
			}
			for (int row = 0; row < valueIndices.size(); ++row) {
				int vi = valueIndices.getInt(row);
				if (vi >= startRowSet && vi < endRowSet) {
					newRowSets[vi - startRowSet].set(row);
				}
			}
			for (int i = 0; i < nRowSets; ++i) {
				// The sets are stored immutable, so a later call returns the same set for every
				// code in the block.
				rowSets[startRowSet + i] = newRowSets[i].toImmutable();
			}
		}
		return rowSets[valueIndex];
	}

	public int getRowSetInitGranularity() {
		return rowSetInitGranularity;
	}

	@Override
	public boolean cacheObjectVersionsOfPrimitives() {
		// A categorized column never keeps its own boxed copies; get() does that through
		// uniqueObjectValueList.
		return false;
	}

	protected void setUniqueValueList(BaseColumnAdapter uniqueValueColumn) {
		this.uniqueValueColumn = uniqueValueColumn;
	}

	protected void setValueIndices(DataColumnFactory.IntegerAdapter valueIndices) {
		this.valueIndices = valueIndices;
	}
}
