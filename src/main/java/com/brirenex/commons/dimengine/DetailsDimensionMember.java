package com.brirenex.commons.dimengine;

import com.brirenex.commons.intset.IntSet;

public class DetailsDimensionMember extends ColumnBasedDimensionMemberImpl {

	private static final long serialVersionUID = 6987421013097579429L;

	/**
	 * The row set comes from the data set's IntSet factory for pos, and the member is typed
	 * single-value.
	 */
	protected DetailsDimensionMember(ColumnBasedDimensionImpl dim, int pos) {
		super(dim);
		IntSet intSet = getColumnBasedDimension().getDataSet().getIntSetFactory().get(pos);
		setRowSet(intSet);
		setType(DimensionMemberType.SINGLE_VALUE);
	}

}
