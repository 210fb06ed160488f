/*
 * Maps each row of one column to the row of a second column that holds the same value. The
 * constructor scans the target column once and fills an array indexed by the source column's
 * unique-value index, giving the matching target row or -1. After that, map looks up a row's value
 * index in the source's categorized column and reads the array, while mapValueIndex skips the
 * first lookup.
 */
package com.brirenex.commons.datarator;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Arrays;

public class ColumnMapper {
  private DataColumn fromColumn;
  private int[] fromValueIndex2toRowIndex;

  public ColumnMapper(DataColumn fromColumn, DataColumn toColumn) {
    // The target values must be distinct, checked as unique().size() equal to size(), so each
    // source value points to at most one target row.
    if (toColumn.unique().size() != toColumn.size())
      throw new IllegalArgumentException ("toColumn has repeated values");

    this.fromColumn = fromColumn;
    DataColumn fromValueList = fromColumn.getCategorizedColumn().getUniqueValueList();
    TObjectIntHashMap<Object> fromValueMap = fromColumn.getCategorizedColumn().getUniqueValueMap();
    fromValueIndex2toRowIndex = new int[fromValueList.size()];
    // Any slot left at -1 marks a source value that does not appear in the target column.
    Arrays.fill(fromValueIndex2toRowIndex, -1);
    for (int i=0; i<toColumn.size(); i++) {
      Object toValue = toColumn.get(i);
      // the map returns a default value for missing keys, so check presence first
      Integer fromValueIndex = fromValueMap.containsKey(toValue) ? fromValueMap.get(toValue) : null;
      if (fromValueIndex != null) {
        // If source value "B" has value index 1 and appears at target row 4, slot 1 becomes 4.
        fromValueIndex2toRowIndex[fromValueIndex] = i;
      }        
    }
  }

  public int map(int fromRowIndex) {
    // Row to value index to target row; a row whose value is missing from the target gives -1.
    int fromValueIndex = fromColumn.getCategorizedColumn().getValueIndices().getInt(fromRowIndex);
    return fromValueIndex2toRowIndex[fromValueIndex];
  }

  public int mapValueIndex(int fromValueIndex) {
    return fromValueIndex2toRowIndex[fromValueIndex];
  }

  protected int[] getValueIndexMap() {
    // The backing array itself is returned, so writes by a caller change later map results.
    return fromValueIndex2toRowIndex;
  }

  protected DataColumn getFromColumn() {
    return fromColumn;
  }
}
