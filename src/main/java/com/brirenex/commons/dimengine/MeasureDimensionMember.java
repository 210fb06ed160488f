/*
 * Represents one measure column as a dimension member of type MEASURE whose row set covers the
 * whole data set. Its label falls back through several sources until one is non-empty.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dimengine.formatting.Formatter;

public class MeasureDimensionMember extends ColumnBasedDimensionMemberImpl {
	private ColumnInfo measure;
	protected MeasureDimensionMember(ColumnBasedDimensionImpl dim, ColumnInfo measure) {
		super(dim);
		this.measure = measure;
		this.setType(DimensionMemberType.MEASURE);
		// Taking the all-rows set means this member filters nothing, which is why containsAll
		// returns true.
		setRowSet(dim.getDataSet().getIntSetFactory().all());
	}
	public ColumnInfo getMeasure() {
		return measure;
	}

	@Override
	public boolean containsAll() {
		return true;
	}
	
	@Override
	public boolean isAll() {
		// not all.
		return false;
	}
	@Override
	public String getLabel(Formatter formatter) {
		String label = null;
		Categorizer categorizer = getCategorizer();
		if (categorizer != null)
			label = categorizer.getLabel();
		if (label == null || label.length() == 0)
			label = measure.getDisplay();
		if (label == null || label.length() == 0)
			label = super.getLabel(formatter);
		if (label == null || label.length() == 0)
			label = measure.getName();
		// When every source is empty, the formatter is asked to format the null or empty label;
		// with no formatter, the label becomes an empty string.
		if (label == null || label.length() == 0) {
			if (formatter != null) {
				label = formatter.format(label, null);
			} else {
				label = "";
			}
		}
		return label;
	}
}
