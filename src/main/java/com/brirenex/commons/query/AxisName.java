package com.brirenex.commons.query;

/**
 * Common Axis Names
 *   
 */
public enum AxisName {
	/**
	 * order is the axis index: COLUMNS 0, ROWS 1, the same as declaration order.
	 */
	COLUMNS(0),ROWS(1);
	
	private int order;
	
	private AxisName(int order){
		this.order = order;
	}
	
	/**
	 * Convert a boolean into an Axis Name
	 * 
	 * @param isColumn is this the columns axis?
	 * @return  and AxisName equivalent
	 */
	public static AxisName fromBoolean(boolean isColumn){
		return isColumn ? COLUMNS : ROWS;
	}
	
	/**
	 * static factory
	 * 
	 * @param origAxis "row" or "column", in any case
	 * @return AxisName
	 */
	public static AxisName fromString(String origAxis){
		// Rejects null explicitly instead of failing inside toLowerCase.
		if (origAxis == null) throw new IllegalArgumentException("Cannot instantiate enum from null");
		// Matching ignores case, but only the singular words count: "rows" or "columns" throws.
		String axis = origAxis.toLowerCase();
		if (axis.equals("row")) {
			return AxisName.ROWS;
		} else if  (axis.equals("column")){
			return AxisName.COLUMNS;
		} else {
			throw new IllegalArgumentException("Unsupported axis type: " + origAxis);
		}
	}
	
	/**
	 * is this axis the rows axis
	 * 
	 * @return  Is rows
	 */
	public boolean isRow(){
		return this == ROWS;
	}
	
	/**
	 * is this axis the columns axis
	 * 
	 * @return  Is columns
	 */
	public boolean isColumn(){
		return this == COLUMNS;
	}
	
	/**
	 * 
	 * what is the OTHER Axis?
	 * 
	 * @return  the Other Axis
	 */
	public AxisName other(){
		// With only two axes, this just swaps ROWS and COLUMNS.
		if (this == ROWS) return COLUMNS; else return ROWS;
	}
	
	/**
	 * Get the index of the AxisName
	 * COLUMNS=0, ROWS=1
	 * @return the axis index
	 */
	public int getOrder() { return this.order; }
}
