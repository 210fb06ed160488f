/*
 * Exposes a target column through a ColumnMapper as a read-only list indexed by source value
 * index. Each getter maps the index with mapValueIndex and reads the target column at the result.
 * Size is the length of the mapper's value index map, and the type and primitive-caching flag come
 * from the target column. Sub-column, comparator and set operations all throw.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;

import java.util.Comparator;

public class MappedValueList extends BaseColumnAdapter {

    private DataColumn toColumn;
    private ColumnMapper mapper;

    public MappedValueList(DataColumn toColumn, ColumnMapper mapper) {
        this.toColumn = toColumn;
        this.mapper = mapper;
    }

    @Override
    public Object get(int row) {
        int toRow = mapper.mapValueIndex(row);
        // -1 marks an index with no mapping: get yields null here, and the numeric getters below
        // yield 0 instead of reading the target column.
        if (toRow == -1) return null;
        return toColumn.get(toRow);
    }

    @Override
    public CategorizedColumn getCategorizedColumn() {
        return super.getCategorizedColumn();
    }

        @Override
    public double getDouble(int row) {
        int toRow = mapper.mapValueIndex(row);
        if (toRow == -1) return 0;
        return toColumn.getDouble(toRow);
    }

    @Override
    public int getInt(int row) {
        int toRow = mapper.mapValueIndex(row);
        if (toRow == -1) return 0;
        return toColumn.getInt(toRow);
    }

    @Override
    public long getLong(int row) {
        int toRow = mapper.mapValueIndex(row);
        if (toRow == -1) return 0;
        return toColumn.getLong(toRow);
    }

    @Override
    public DataColumn getSubColumn(int start, int end) throws DataSetException {
        throw new UnsupportedOperationException("should not reach here");
    }

    @Override
    public Class getType() {
        return toColumn.getType();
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

    @Override
    public int size() {
        // One entry per source value index, so valid indices run from 0 to this length minus 1.
        return mapper.getValueIndexMap().length;
    }
    @Override
    public boolean cacheObjectVersionsOfPrimitives() {
        return toColumn.cacheObjectVersionsOfPrimitives();
    }

    @Override
    public DataColumn withComparator(Comparator comp) {
        throw new UnsupportedOperationException("should not reach here");
    }

}
