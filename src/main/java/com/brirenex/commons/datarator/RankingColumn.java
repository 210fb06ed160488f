/*
 * Presents another column's values as 1-based ranks, so each row yields the position of its value
 * among the base column's unique values in that column's sort order. The constructor takes the
 * categorized form of the given column and, for String columns, replaces it with one ordered by
 * the supplied Collator. Ranks are built on the first get and then reused. Size, cardinality, min,
 * max and unique pass straight through to the base column, and set always throws, so the column is
 * read-only.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * A DataColumn type used to group ranking values in a ranking
 * 
 */
public class RankingColumn extends CategorizedColumn {
  private CategorizedColumn baseColumn;
  /**
   * Rank for each position in the base column's unique value list; stays null until init runs,
   * which is the signal to build it.
   */
  private Integer[] ranks;
  
  public RankingColumn(DataColumn column, Collator coll) {
    super();
    baseColumn = column.getCategorizedColumn();
    
    
    // if this is a string refactor it to use the appropriate collation algorithm for ordering
    if (baseColumn.getType().equals(String.class)) {
      baseColumn = (CategorizedColumn) baseColumn.withComparator(coll);
    }
  }
  
  /**
   * Initializes the ranks for this
   */
  private void init() {
    if (ranks == null) {
      // Sorts positions rather than values so each rank can be written back at the value's own
      // index; for unique values b, a, c the sorted order is 1, 0, 2, giving ranks 2, 1, 3.
      final DataColumn uniqueValues = baseColumn.getUniqueValueList();
      
      Integer[] order = new Integer[uniqueValues.size()];
      for (int i = 0; i < order.length; i++) {
        order[i] = new Integer(i);
      }
      Arrays.sort(order, new Comparator() {
        public int compare(Object o1, Object o2) {
          int one = ((Integer) o1).intValue();
          int two = ((Integer) o2).intValue();
          return uniqueValues.compare(one, two);
        }
      });
      ranks = new Integer[uniqueValues.size()];
      for (int i = 0; i < order.length; i++) {
        ranks[order[i].intValue()] = new Integer(i + 1);
      }
    }
  }
  /**
   * @see com.brirenex.commons.datarator.DataColumn#cardinality()
   */
  public int cardinality() {
    return baseColumn.cardinality();
  }

  /**
   * @see com.brirenex.commons.datarator.DataColumn#get(int)
   */
  public Object get(int row) {
    init();
    // The base column's value index for the row selects the cached rank, so rows holding the same
    // value share a rank.
    return ranks[baseColumn.getValueIndices().getInt(row)];
  }

  /**
   * @see com.brirenex.commons.datarator.TypedDataColumn#getType()
   */
  public Class getType() {
    return Integer.class;
  }

  /**
   * @see com.brirenex.commons.datarator.TypedDataColumn#max() 
   */
  public Object max() {
    return baseColumn.max();
  }

  /**
   * @see com.brirenex.commons.datarator.TypedDataColumn#min()
   */
  public Object min() {
    return baseColumn.min();
  }

  /**
   * @see com.brirenex.commons.datarator.DataColumn#optimize()
   */
  public DataColumn optimize() {
    return this;
  }

  /**
   * @see com.brirenex.commons.datarator.DataColumn#set(int, java.lang.Object)
   */
  public void set(int row, Object val) throws DataSetException {
    throw new UnsupportedOperationException("this is a fixed column");
  }

  /** 
   * @see com.brirenex.commons.datarator.DataColumn#size()
   */
  public int size() {
    return baseColumn.size();
  }

  /** 
   * @see com.brirenex.commons.datarator.DataColumn#withComparator(java.util.Comparator)
   */
  public DataColumn withComparator(Comparator comp) {
    return this;
  }

  /**
   * @see com.brirenex.commons.datarator.DataColumn#unique()
   */
  public Collection unique() {
    return baseColumn.unique();
  }
}
