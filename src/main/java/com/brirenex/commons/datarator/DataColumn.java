package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.commons.intset.IntSetFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A sequence of objects representing a column of data.
 * 
 * The way a DataColumn is stored or computed is up to the
 * specific implementation.
 */
public interface DataColumn extends Serializable, Iterable<Object> {

	
	/**
	 * These are bit flags that can be OR-ed into the mask passed to isType. Value kinds use the
	 * low byte and the storage form uses the next byte, so INTEGRAL | PRIMITIVE is 0x0102.
	 */
	public static final int BOOLEAN = 0x01;
	public static final int INTEGRAL = 0x02;
	public static final int FP      = 0x04;
	public static final int TIME    = 0x08;
	public static final int STRING	= 0x10;
	public static final int PRIMITIVE = 0x0100;
	public static final int OBJECT  = 0x0200;
	
	
	
	/**
	 * Set the value of this DataColumn at the given index
	 * @param index the row index to set
	 * @param value the value to set
	 */
	public abstract void set(int index, Object value) throws DataSetException;
	
	/**
	 * These primitive overloads let callers store numbers without boxing. Read-only columns such
	 * as ConstantColumn throw UnsupportedOperationException.
	 */
	public abstract void set(int index, long value) throws DataSetException;
	
	public abstract void set(int index, double value) throws DataSetException;
	

	/**
	 * Get the value of this DataColumn at the given index
	 * @param index the row index
	 * @return the value at the given index
	 */
	public abstract Object get(int index);

	

	/**
	 * Get the int value of this DataColumn at the given index.  The value
	 * will be type casted to an int.  For example, if the value is a double
	 * of 2.3, then the int returned will be 2.
	 */
	public abstract int getInt(int index);
	

	/**
	 * Get the long value of this DataColumn at the given index.  The value
	 * will be type casted to a long.  
	 */
	public abstract long getLong(int index);

	
	/**
	 * Get the double value of this DataColumn at the given index.  The value
	 * will be type casted to a double.  
	 */
	public abstract double getDouble(int index);
	
	
	
	public abstract int compare(int index1, int index2);
	
	/**
	 * Get the number of elements in this DataColumn
	 */
	public abstract int size();

	/**
	 * Get the minimum value in the column.
	 */
	public abstract Object min();

	/**
	 * Get the maximum value in the column
	 */
	public abstract Object max();
		
	/**
	 * Returns the number of unique objects in this DataColumn
	 */
	public abstract int cardinality();
	
	
	
	/**
	 * Returns the unique values in this column.
	 */
	public abstract Collection unique();
	
	
	/**
	 * Return an optimized data column.  You should discard
	 * references to the existing DataColumn and use the
	 * returned one instead.  The data in the column is not
	 * changed, only the underlying data structure is optimized
	 * for fast access, memory size and processing.
	 */
	public abstract DataColumn optimize();

	
	/**
	 * Returns a column whose values are ordered using the given comparator.
	 * @param comp
	 */
	public abstract DataColumn withComparator(Comparator comp);
	
	
	
	/**
	 * Get estimated number of bytes used to store the data in the column.
	 * The meaning of this number is entirely up to the column.
	 */
	public abstract long getBytesUsed();
	/**
	 * This stores the estimate returned by getBytesUsed. Columns that compute their size may
	 * ignore it.
	 */
	public abstract void setBytesUsed(long size);
	
	/**
	 * Get the type of underlying Java elements represented by this column.
	 */
	public abstract Class getType();

	
	/**
	 * Returns the set of rows holding the given value. Implementations that cannot index rows by
	 * value may throw UnsupportedOperationException.
	 */
	public abstract IntSet getRowSet(Object value);
	
	public abstract DataColumn getSubColumn(int start, int count) throws DataSetException;
	
	/**
	 * If the underlying column type is a primitive type like int, double, boolean, etc.,
	 * then the column will maintain a cache of Double, Integer, Boolean, etc. versions
	 * of the data.  This prevents the column from having to create a temporary Object
	 * when returning a primitive value as an Object.
	 */
	public abstract boolean cacheObjectVersionsOfPrimitives();

	
	/**
	 * ColumnMapper relies on the unique value list, the value-to-index map and the per-row value
	 * indices of this view. Columns without categories, such as ConstantColumn, throw instead.
	 */
	public abstract CategorizedColumn getCategorizedColumn();
	
	public abstract Iterator<Object> iterator();
	
	public abstract Iterator<Object> iterator(IntSet bitSet);
	
	/**
	 * Yields the indexes of the rows contained in the given set, rather than their values.
	 */
	public abstract Iterator<Integer> rowIterator(IntSet bitSet);	
    /**
     * Whether the cells of this column are filled in by traversing it as a tree.
     */
	public boolean isTreeNodeCalculation();
	public IntSetFactory getIntSetFactory();
	
	/**
	 * A ConstantColumn returns null here and ignores the setter and the reset, so callers must
	 * handle a null aggregate column.
	 */
	public DataColumn getAggregateColumn();
	public void setAggregateColumn(DataColumn col);
	public void resetAggregateColumn();
}
