/*
 * Read-only view over a categorized string column that orders rows by a Collator instead of
 * natural string order. Collation keys are built once per unique value, so rows sharing a value
 * share a key, and compare looks up each row's value code in the base column to pick the keys.
 * Reads, type, size, min, max and unique values pass straight to the base column, and set always
 * throws.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Collection;
import java.util.Comparator;

public class CollatedCategorizedStringColumn extends CategorizedColumn {

	CategorizedColumn baseColumn;
	
	// not optimal = have to have an array of collation keys for each unique value!
	CollationKey[] comparisonKeys;
	
	public CollatedCategorizedStringColumn(CategorizedColumn baseColumn, Collator coll) {
		this.baseColumn = baseColumn;
		// Rankings read the unique values, in collation order, and the rows' value codes.
		setUniqueValueList(new CollatedStringColumn(baseColumn.getUniqueValueList(), coll, false));
		setValueIndices(baseColumn.getValueIndices());
		DataColumn uniqueValues = baseColumn.getUniqueValueList();
		// One key per unique value, indexed by the same value code that each row stores in the
		// value indices.
		comparisonKeys = new CollationKey[uniqueValues.size()];
		for (int i = 0, m = uniqueValues.size(); i < m; ++i) {
			comparisonKeys[i] = coll.getCollationKey((String) uniqueValues.get(i));
		}
	}
	
	@Override
	public DataColumnFactory getColumnFactory() {
		return baseColumn.getColumnFactory();
	}

	@Override
	public int compare(int index1, int index2) {
		CollationKey key1 = comparisonKeys[baseColumn.getValueIndices().getInt(index1)];
		CollationKey key2 = comparisonKeys[baseColumn.getValueIndices().getInt(index2)];
		// A null key sorts before any non-null key, and two null keys compare equal.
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
		throw new UnsupportedOperationException("this is a fixed column");
	}

	@Override
	public int size() {
		return baseColumn.size();
	}

	@Override
	public DataColumn withComparator(Comparator comp) {
		// Returns itself, ignoring the new comparator, because the collator was fixed when the
		// keys were built.
		return this;
	}

	@Override
	public Collection unique() {
		return baseColumn.unique();
	}
	
}
