/*
 * Base for typed columns that tracks size, null positions and byte usage, and delegates value
 * statistics (cardinality, min, max, unique values, row sets) to a categorized copy of itself.
 * That copy is built lazily on first request by having the column factory copy this column into a
 * new CategorizedColumn, and is kept until optimize decides whether to switch to it or drop it.
 * Writes go through beforeSet, which enforces the value's class and grows the size. Numeric
 * getters and setters and tree-node lookups throw unless a subclass overrides them.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dimengine.HierarchyAwareDataColumn;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.commons.intset.IntSetFactory;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

public abstract class BaseColumnAdapter<T> implements HierarchyAwareDataColumn, Serializable
{


    /**
     * Below this distinct-to-total ratio, optimize switches to the categorized form.
     */
    protected static final double UNIQUE_VALUE_RATIO = 0.5D;

    private boolean categorizable = true;


    /**
     * Allocated only when the first null is recorded, so columns without nulls carry no BitSet.
     */
    private BitSet nulls = null;

    /**
     * One past the highest index ever written, not a count of written values.
     */
    private int size;

    private long bytesUsed;
    
    /**
     * Lazily built categorized copy; null until first statistics request and cleared again by
     * optimize when not used.
     */
    private CategorizedColumn cattyColumn;
    
    private String typeName;
    private DataColumnFactory columnFactory;
    
    @Override
    public DataColumn getAggregateColumn()
    {
        return this.aggregateColumn;
    }

    @Override
    public void resetAggregateColumn()
    {
        this.aggregateColumn = new DataColumnFactory.DoubleAdapter();
    }

    @Override
    public void setAggregateColumn(DataColumn aggregateColumn)
    {
        this.aggregateColumn = aggregateColumn;
    }

    @Override
    public String getColumnKey()
    {
        return columnKey;
    }
    
    @Override
    public String getColumnKey(String exp)
    {
        // Example: exp "sum" with key "sales" gives "sum:sales".
        return exp + ":" + columnKey;
    }

    @Override
    public void setColumnKey(String columnKey)
    {
        this.columnKey = columnKey;
    }
    
    private String columnKey = null;

    private DataColumn aggregateColumn;

    public static double getUniqueValueRatio()
    {
        return UNIQUE_VALUE_RATIO;
    }

    protected BaseColumnAdapter()
    {
    }

    protected BaseColumnAdapter(String typeName, DataColumnFactory columnFactory)
    {
        this.typeName = typeName;
        this.columnFactory = columnFactory;
        this.aggregateColumn = new DataColumnFactory.DoubleAdapter();
    }
    
    protected String getTypeName() {
        return typeName;
    }

    public int cardinality()
    {
        return this.getCategorizedColumn().cardinality();
    }

    /**
     * Unchecked cast, so a wrong type only fails where the result is used as T.
     */
    public T convert(Object o)
    {
        return (T) o;
    }

    public Object max()
    {
        return getCategorizedColumn().max();
    }

    public Object min()
    {
        return getCategorizedColumn().min();
    }

    public Collection unique()
    {
        return getCategorizedColumn().unique();
    }

    public IntSet getRowSet(Object value)
    {
        return getCategorizedColumn().getRowSet(value);
    }
    
    public Iterator<Object> iterator()
    {
        return iterator(null);
    }
    
    /**
     * Values are fetched with get for each row index the Interator yields, bounded by the current
     * size().
     */
    public Iterator<Object> iterator(IntSet set)
    {
    	return new ColumnIntSetIterator(set);
    }
    
    @Override
    public Iterator<Integer> rowIterator(IntSet set) {
        return new Interator(set, size());
    }
    
    private class ColumnIntSetIterator implements Iterator<Object> {
        
        protected Interator i; 
        
        public ColumnIntSetIterator(IntSet set) {
            this.i = new Interator(set, size());
        }

        @Override
        public Object next() {
            if (i.hasNext()) {
                return get(i.next());
            }
            // Returns null once exhausted instead of throwing NoSuchElementException.
            return null;
        }

        @Override
        public boolean hasNext() {
            return i.hasNext();
        }

        @Override
        public void remove() {
            throw new IllegalArgumentException("remove() not supported");
        }
        
    }

    /**
     * Every statistics method routes here, so the first such call pays for copying the whole
     * column.
     */
    public CategorizedColumn getCategorizedColumn()
    {
        if (cattyColumn == null) {
            copy2catty();
        }
        return cattyColumn;
    }

    /**
     * The copy is built in a local and assigned only after it completes, so a failed copy leaves
     * cattyColumn null and the next request retries.
     */
    private void copy2catty() {
        if (cattyColumn == null) {
            try {
                CategorizedColumn newCattyColumn = new CategorizedColumn(getType().getName(), columnFactory);
                columnFactory.copy(this, newCattyColumn);
                cattyColumn = newCattyColumn;
            } catch (DataSetException e) {
                throw new IllegalStateException("unexpected exception copying column");

            }
        }
    }

    protected boolean hasCattyColumn() {
        return cattyColumn != null;
    }

    protected void setCattyColumn(CategorizedColumn catty) {
        cattyColumn = catty;
    }

    public int size()
    {
        return size;
    }

    /**
     * Without subclassObjectsAllowed the class must match exactly, so a subclass instance is
     * rejected; null values skip the check but still extend the size.
     */
    protected void beforeSet(int index, Object value) throws DataSetException
    {
        if (value!=null) {
                if (subclassObjectsAllowed())
                {
                    if (!getType().isAssignableFrom(value.getClass())) {
                        throw new IllegalArgumentException("passed value of class "+value.getClass().getName()+" to set(), expecting subclass of "+this.getType());
                    }
                }
                else if (!value.getClass().equals(getType())) {
                    throw new IllegalArgumentException("passed value of class "+value.getClass().getName()+" to set(), expecting class "+this.getType());
            }
        }
        updateSize(index);
    }
    
    /**
     * Example: size 3 and index 7 give size 8; writing index 2 leaves size 3.
     */
    protected void updateSize(int index)
    {
        if (index > this.size - 1)
        {
            this.size = index + 1;
        }
    }

    protected void setNull(int index)
    {
        if (this.nulls == null)
        {
            this.nulls = new BitSet();
        }
        this.nulls.set(index);
    }

    /**
     * Reports false for every index when no null was ever recorded.
     */
    protected boolean isNull(int index)
    {
        return (this.nulls != null && this.nulls.get(index));
    }

    /**
     * Example: 1000 rows with 100 distinct values give 0.1, so the categorized column's optimized
     * form replaces this one. With zero rows the ratio is NaN, the test fails, and this column is
     * returned.
     */
    public DataColumn optimize()
    {
        if (cattyColumn != null && ((double) cattyColumn.cardinality() / cattyColumn.size() < UNIQUE_VALUE_RATIO))
        { // optimize using catty column
            return cattyColumn.optimize();
        }
        // Dropping the categorized copy here frees it; a later statistics call rebuilds it.
        this.cattyColumn = null;
        return this;
    }

    /**
     * Nulls sort before all non-null values and two nulls are equal; non-null values must be
     * Comparable to each other.
     */
    @Override
    public int compare(int index1, int index2)
    {
        Comparable v1 = (Comparable) get(index1);
        Comparable v2 = (Comparable) get(index2);
        if (v1 == null)
        {
            return v2 == null ? 0 : -1;
        }
        else if (v2 == null)
        {
            return 1;
        }
        else
        {
            return v1.compareTo(v2);
        }
    }

    @Override
    public DataColumn withComparator(Comparator comp)
    {
        throw new UnsupportedOperationException("can't change the comparator (yet)");
    }

    @Override
    public DataColumn getSubColumn(int start, int end) throws DataSetException
    {
        return new SubColumn(this, start, end);
    }

    @Override
    public int getInt(int row)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public long getLong(int row)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public double getDouble(int row)
    {
        throw new UnsupportedOperationException();
    }

    public BigDecimal getBigDecimal(int row)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void set(int index, double value) throws DataSetException
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void set(int index, long value) throws DataSetException
    {
        throw new UnsupportedOperationException();
    }

    protected boolean subclassObjectsAllowed()
    {
        return false;
    }
    
    @Override
    public boolean isTreeNodeCalculation() {
        return false;
    }
    
    /**
     * Stored as given; nothing in this class computes it.
     */
    public void setBytesUsed(long bytesUsed) {
        this.bytesUsed = bytesUsed;
    }


    public long getBytesUsed() {
        return bytesUsed;
    }

    /**
     * The parent node is ignored and the value comes from the flat row.
     */
    @Override
    public Object get(TreeNode parentRowNode, int row) {
        return get(row);
    }

    @Override
    public Object get(TreeNode rowNode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object get(TreeNode rowNode, TreeNode columnNode) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return the DataColumnFactory used to create this DataColumn
     */
    public DataColumnFactory getColumnFactory()
    {
        return columnFactory;
    }
    
    public void setColumnFactory(DataColumnFactory columnFactory)
    {
        this.columnFactory = columnFactory;
    }
    
    @Override
    public IntSetFactory getIntSetFactory() {
        return columnFactory.getIntSetFactory();
    }
    
}
