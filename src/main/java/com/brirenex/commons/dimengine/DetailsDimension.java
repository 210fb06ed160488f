/*
 * A column-based dimension built on a data set, passing null as the superclass's second
 * constructor argument.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;

public class DetailsDimension extends ColumnBasedDimensionImpl {

	private static final long serialVersionUID = -6688037524903283499L;

	public DetailsDimension(ColumnDataSetImpl dataSet) {
		super(dataSet, null);
	}

}
