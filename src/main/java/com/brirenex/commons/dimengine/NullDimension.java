/*
 * Dimension with a single member covering every row that passes the working data set's current
 * filter.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.intset.IntSet;

public class NullDimension extends ColumnBasedDimensionImpl {

	public NullDimension(WorkingDataSet dataSet){
		super(dataSet,null);
		DimensionMemberImpl all = new RootDimensionMember();
		addMember(all);
	}

	private class RootDimensionMember extends AllValuesDimensionMember{

		public RootDimensionMember() {
			super(NullDimension.this);
		}
		
		/**
		 * Read on each call, so filter changes made after construction are reflected.
		 */
		public IntSet getRowSet(){
			return ((WorkingDataSet)NullDimension.this.getDataSet()).getFilterBitSet();
		}
	}
}
