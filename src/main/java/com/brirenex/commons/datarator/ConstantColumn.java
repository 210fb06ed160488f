/*
 * A column that gives one fixed value for every row, whatever row index or tree node is asked for.
 * Numeric getters cast that value to Number, and unique, min and max all return it. The column has
 * no row count and no per-row structure, so size, row sets, categorization, setters and iteration
 * throw, and the lookups for sub-column, column key and aggregate column return null.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dimengine.HierarchyAwareDataColumn;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.commons.intset.IntSetFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ConstantColumn implements HierarchyAwareDataColumn {
	private Object value;
	/**
	 * Optional: when it is null, getType falls back to the value's runtime class, so a null value
	 * needs an explicit type.
	 */
	private Class type;
	
	public ConstantColumn(Object value) {
		this.value = value;
	}
	
	public ConstantColumn(Object value, Class type) {
		this(value);
		this.type = type;
	}

	public ConstantColumn(Object value, Class type, int size) {
		this(value, type);
	}

	public long getBytesUsed() {
		return 0;
	}

	/**
	 * Matches unique(), which always holds exactly one element.
	 */
	public int cardinality() {
		return 1;
	}

	public int compare(int index1, int index2) {
		// Any two rows hold the same value, so they always compare as equal.
		return 0;
	}

	public Object get(int row) {
		return value;
	}

	public double getDouble(int row) {
		// A value that is not a Number throws ClassCastException here and in the other numeric
		// getters.
		return ((Number) value).doubleValue();
	}

	public int getInt(int row) {
		return ((Number) value).intValue();
	}

	public long getLong(int row) {
		return ((Number) value).longValue();
	}

	public IntSet getRowSet(Object value) {
		throw new UnsupportedOperationException();
	}

	public DataColumn getSubColumn(int start, int end) throws DataSetException {
		return null;
	}

	public Class getType() {
		return type != null ? type : value.getClass();
	}

	public boolean isType(int typemask) {
		// No type flag is reported for any mask.
		return false;
	}

	public Object max() {
		return value;
	}

	public Object min() {
		return value;
	}

	public DataColumn optimize() {
		return this;
	}

	public void set(int index, Object value) throws DataSetException {
		throw new UnsupportedOperationException();
	}

	public void set(int index, long value) throws DataSetException {
		throw new UnsupportedOperationException();
	}

	public void set(int index, double value) throws DataSetException {
		throw new UnsupportedOperationException();
	}

	public int size() {
		/*
		 * No explicit size is set, so this is considered an error. A size-by
		 * index map operation should never be done on a constant column.
		 */
		throw new UnsupportedOperationException();
	}

	public boolean cacheObjectVersionsOfPrimitives() {
		return false;
	}

	public Collection unique() {
		// Collections.singleton accepts null, so a null constant still gives a set of size one.
		return Collections.singleton(value);
	}

	public DataColumn withComparator(Comparator comp) {
		// All rows are equal, so ordering by a comparator changes nothing.
		return this;	
	}

	public CategorizedColumn getCategorizedColumn() {
		throw new UnsupportedOperationException();
	}

	public Iterator<Object> iterator() {
		// Iteration would need a row count, so all three iterators throw.
		throw new IllegalArgumentException("iterator() not supported");
	}

	public Iterator<Object> iterator(IntSet bitSet) {
		throw new IllegalArgumentException("iterator() not supported");
	}

	public Iterator<Integer> rowIterator(IntSet bitSet) {
		throw new IllegalArgumentException("iterator() not supported");
	}

	public boolean isTreeNodeCalculation() {
		return false;
	}

	public BigDecimal getBigDecimal(int row) {
		// Going through doubleValue gives the exact binary value of the double, so 0.1 becomes
		// 0.1000000000000000055511151231257827… rather than 0.1.
		return new BigDecimal(((Number) value).doubleValue());
	}

	public void setBytesUsed(long bytesUsed) {
	}

	public Object get(TreeNode parentRowNode, int row) {
		// The tree-node getters ignore their nodes and return the constant.
		return value;
	}

	public Object get(TreeNode rowNode) {
		return value;
	}

	public Object get(TreeNode rowNode, TreeNode columnNode) {
		return value;
	}

	/**
	 * The column key and aggregate column setters do nothing, and their getters return null.
	 */
	public void setColumnKey(String columnKey) {
	}

	public String getColumnKey() {
		return null;
	}

	public String getColumnKey(String exp) {
		return null;
	}

	public IntSetFactory getIntSetFactory() {
		return null;
	}

	public DataColumn getAggregateColumn() {
		return null;
	}

	public void setAggregateColumn(DataColumn col) {
	}

	public void resetAggregateColumn() {
	}
}
