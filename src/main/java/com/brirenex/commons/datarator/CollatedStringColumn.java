package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Collection;
import java.util.Comparator;

/**
 * Sorts a string column by collation, using one precomputed key per row.
 */
public class CollatedStringColumn extends CategorizedColumn {

	BaseColumnAdapter baseColumn;
	
	// not optimal = have to have an array of collation keys for each row!
	CollationKey[] comparisonKeys;
	
	/**
	 * The two-argument form always skips the type check.
	 */
	public CollatedStringColumn(DataColumnFactory.StringAdapter baseColumn, Collator coll) {
		this(baseColumn, coll, false);
	}
	
	/**
	 * create a CollatedStringColumn <br>
	 * @param baseColumn is column to be wrapped  <br>
	 * @param coll used for collation  <br>
 	 * @param checkDataType check whether the column being passed in is actually a string<br>  
	 */
	public CollatedStringColumn(BaseColumnAdapter baseColumn, Collator coll, boolean checkDataType) {
		// The type is checked only on request. Without the check, a non-string value fails at the
		// cast below.
		if (checkDataType && baseColumn.getType() != String.class) throw new UnsupportedOperationException(
				"CollatedStringColumn only works for String type column");
		this.baseColumn = baseColumn;
		// The keys cover only the rows present now, so rows added to the base column later have no
		// key.
		comparisonKeys = new CollationKey[baseColumn.size()];
		for (int i = 0, m = baseColumn.size(); i < m; ++i) {
			comparisonKeys[i] = coll.getCollationKey((String) baseColumn.get(i));
		}
	}
	
	@Override
	public DataColumnFactory getColumnFactory() {
		return baseColumn.getColumnFactory();
	}

	@Override
	public int compare(int index1, int index2) {
		// Row indices go directly into the key array, and an index past the rows present at
		// construction throws.
		CollationKey key1 = comparisonKeys[index1];
		CollationKey key2 = comparisonKeys[index2];
		// A null key sorts before every other key, and two nulls are equal.
		if (key1 == null) return key2 == null ? 0 : -1;
		if (key2 == null) return 1;
		return key1.compareTo(key2);
	}

	@Override
	public int cardinality() {
		return baseColumn.cardinality();
	}

	@Override
	public Object get(int row) {
		return baseColumn.get(row);
	}

	@Override
	public Class getType() {
		return baseColumn.getType();
	}

	@Override
	public Object max() {
		return baseColumn.max();
	}

	@Override
	public Object min() {
		return baseColumn.min();
	}

	@Override
	public DataColumn optimize() {
		return this;
	}

	@Override
	public void set(int index, Object value) throws DataSetException {
		// This column is read-only because its keys are fixed when it is built.
		throw new UnsupportedOperationException("this is a fixed column");
	}

	@Override
	public int size() {
		return baseColumn.size();
	}

	@Override
	public DataColumn withComparator(Comparator comp) {
		// The collation is fixed at construction, so any other comparator is ignored.
		return this;
	}

	@Override
	public Collection unique() {
		return baseColumn.unique();
	}	
}
