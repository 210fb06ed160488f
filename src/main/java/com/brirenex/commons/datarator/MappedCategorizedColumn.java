/*
 * Presents the values of one column translated through a ColumnMapper into the values of another
 * column, as a categorized column. The unique-value list is a MappedValueList over the target
 * column, and the value indices come from the source column's own categorized column. Distinct
 * mapped values are gathered lazily into an insertion-ordered map. Its row sets stay null until
 * the first getRowSet call that finds one missing, which then builds and fills every set in one
 * pass. Every setter throws, so the view is read-only.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.commons.intset.MutableIntSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MappedCategorizedColumn extends CategorizedColumn{

    private DataColumn toColumn;
    private ColumnMapper mapper;
    private Map<Object, MutableIntSet> rowSetMap;



    public MappedCategorizedColumn(DataColumn toColumn,ColumnMapper mapper, DataColumnFactory columnFactory) throws DataSetException {
        super(toColumn.getType().getName(),columnFactory);
        this.toColumn = toColumn;
        this.mapper = mapper;
        setUniqueValueList(new MappedValueList(toColumn,mapper));
        // Reuses the source column's value indices, so the value-index positions line up with the
        // MappedValueList, whose entries the mapper translates index by index.
        setValueIndices(mapper.getFromColumn().getCategorizedColumn().getValueIndices());
    }

    @Override
    public int cardinality() {
        return unique().size();
    }

    @Override
    public int compare(int index1, int index2) {
        return super.compare(index1, index2);
    }

    @Override
    public Collection unique() {
        return getRowSetMap().keySet();
    }



    /**
     * Built on first use from the mapper's value index map. Each non-negative entry adds the
     * target value at that index as a key, and negative entries are skipped as unmapped. Duplicate
     * targets collapse into one key, so cardinality() can be smaller than the source's. Keys keep
     * first-seen order, and values stay null until getRowSet fills them.
     */
    private Map<Object, MutableIntSet> getRowSetMap() {
        if(rowSetMap == null){
            int[] valueIndexMap = mapper.getValueIndexMap();
            rowSetMap = new LinkedHashMap<Object, MutableIntSet>();
            for (int i = 0; i < valueIndexMap.length; i++) {
                int toValueIndex = valueIndexMap[i];
                if (toValueIndex >= 0) {
                    rowSetMap.put(toColumn.get(toValueIndex), null);
                }
            }
        }
        return rowSetMap;
    }

    @Override
    public IntSet getRowSet(Object value) {
        // Returns null for a value that no mapped index produces.
        if(!getRowSetMap().containsKey(value)) return null;
        MutableIntSet rowSet = getRowSetMap().get(value);
        // A null set means the row sets were never built, so all of them are created and populated
        // here and later calls return the cached sets.
        if (rowSet == null) {
            Iterator vi = getRowSetMap().keySet().iterator();
            // create new rowSets
            while (vi.hasNext()) {

                // Replacing the value of an existing key is not a structural change to a
                // LinkedHashMap, so doing it while iterating the key set does not throw
                // ConcurrentModificationException.
                getRowSetMap().put(vi.next(), getIntSetFactory().emptyMutable());
            }
            // populate rowSets: each row goes to the set of its own mapped value (unmapped rows to none)
            for (int row = 0; row < size(); row++) {
                MutableIntSet set = getRowSetMap().get(get(row));
                if (set != null) set.set(row);
            }
        }
        return getRowSetMap().get(value);
    }

    @Override
    public void set(int index, double value) throws DataSetException {
        throw new UnsupportedOperationException("mapped columns are read-only");
    }

    @Override
    public void set(int index, long value) throws DataSetException {
        throw new UnsupportedOperationException("mapped columns are read-only");
    }

    @Override
    public void set(int index, Object value) throws DataSetException {
        throw new UnsupportedOperationException("mapped columns are read-only");
    }
}
