/*
 * Dimension base holding the column data set it is built over, which is fixed at construction, an
 * optional Categorizer that stays null until set, and an expanded flag.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;

public class AbstractColumnDimensionImpl extends DimensionImpl {
	
	protected ColumnDataSetImpl dataSet;
	protected Categorizer categorizer;
	private boolean expanded;
	
	public AbstractColumnDimensionImpl(ColumnDataSetImpl dataSet) {
		this.dataSet = dataSet;
	}
	
	protected ColumnDataSetImpl getDataSet() {
		return this.dataSet;
	}
	
	public Categorizer getCategorizer() {
		return this.categorizer;
	}
	
	public void setCategorizer(Categorizer categorizor) {
		this.categorizer = categorizor;
	}
	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
}
