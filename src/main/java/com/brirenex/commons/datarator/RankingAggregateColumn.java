/*
 * Replaces each value of a categorized column with its rank among the column's distinct values,
 * counting only values that occur in rows of the working data set's tree node. Ranks are computed
 * once in the constructor, with string columns ordered by the data set's collator. Each row then
 * maps through its value index to a rank.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.intset.IntSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

public class RankingAggregateColumn extends CategorizedColumn {
	public RankingAggregateColumn(DataColumn column, WorkingDataSet ds) {
		this.baseColumn = column.getCategorizedColumn();
		if (baseColumn.getType().equals(String.class))
			baseColumn = (CategorizedColumn) baseColumn.withComparator(ds.getCollator());
		init(ds.getTreeNode().getSet());
	}

	@Override
	public DataColumnFactory getColumnFactory() {
		return baseColumn.getColumnFactory();
	}

	private void init(IntSet filter) {
		DataColumn uniqueValues = baseColumn.getUniqueValueList();
		Integer[] order = new Integer[uniqueValues.size()];
		for (int i=0; i < order.length; i++)
			order[i] = i;
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer v1, Integer v2) {
				return uniqueValues.compare(v1, v2);
			}
		});
		ranks = new Integer[uniqueValues.size()];
		maxRank = 0;
		for (int i=0; i < order.length; i++) {
			// Ranks run from 1 to maxRank with no gaps: if compare orders values c, a, b as a, b,
			// c and all are present, a gets 1, b 2 and c 3. If a's rows miss the filter, b gets 1,
			// c gets 2 and a's slot stays null.
			IntSet rowSet = baseColumn.getRowSet(uniqueValues.get(order[i]));
			if (filter == null || filter.intersects(rowSet))
				ranks[order[i].intValue()] = ++maxRank;
		}
	}

	public Object getValue(IntSet set) {
		Object result;
		// A null set sums the ranks of every row, counting unranked rows as 0. Otherwise the rank
		// of the set's first row is returned, or the rank of row 0 when the set is empty.
		if (set == null) {
			int sum = 0;
			for (int row=0; row < this.size(); row++)
				sum += getValue(row) == null ? 0 : ((Integer)getValue(row)).intValue();
			result = sum;
		}
		else {
			if (set.isEmpty())
				result = getValue(0);
			else
				result = getValue(set.nextSetBit(0));
		}
		return result;
	}

	public Object getValue(int row) {
		return ranks[baseColumn.getValueIndices().getInt(row)];
	}

	@Override
	public int cardinality() {
		return maxRank;
	}
	
	@Override
	public Class getType() {
		return Integer.class;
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
        return this; // no-op
    }
    @Override
    public Collection unique() {
        return baseColumn.unique();
    }

    private CategorizedColumn baseColumn;
	private Integer[] ranks;
	private int maxRank;
}
