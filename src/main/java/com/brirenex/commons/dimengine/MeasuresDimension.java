/*
 * Builds a dimension holding one MeasureDimensionMember per measure of the data set, in the order
 * getMeasures returns them.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnInfo;

public class MeasuresDimension extends ColumnBasedDimensionImpl {

	public MeasuresDimension(DimensionDataSetImpl dds) {
		super(dds, null);
		// A null data set leaves the dimension without members.
		if (dds != null) {
			for (ColumnInfo measure: dds.getMeasures()) {
				MeasureDimensionMember mdm = new MeasureDimensionMember(this, measure);
				this.addMember(mdm);
			}
		}
	}
	
}
