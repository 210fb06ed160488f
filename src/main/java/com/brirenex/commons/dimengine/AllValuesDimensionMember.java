/*
 * The All member of a column-based dimension: its row set covers every row from the data set's
 * factory.
 */
package com.brirenex.commons.dimengine;

public class AllValuesDimensionMember extends ColumnBasedDimensionMemberImpl {
	public AllValuesDimensionMember(ColumnBasedDimensionImpl dim) {
		super(dim);
		setLabel("All");
		setType(DimensionMemberType.ALL);
		setRowSet(dim.getDataSet().getIntSetFactory().all());
	}

	@Override
	public boolean containsAll() {
		return true;
	}
	
	public boolean isAll() {
		return true;
	}

}
