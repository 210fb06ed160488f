/*
 * A presentation object for a single field, with an object type string, a default mask, a default
 * aggregation and a dimension-or-measure role.
 */
package com.brirenex.commons.semantic;

public interface Item extends PresentationObject {

	/**
	 * These are the two constant strings for the dimension-or-measure property.
	 */
	public final static String DIMENSION = "Dimension";
	public final static String MEASURE = "Measure";

	public abstract String getObjectType();

	public abstract void setObjectType(String objectType);

	public abstract String getDimensionOrMeasure();

	public abstract void setDimensionOrMeasure(String dimensionOrMeasure);

	public abstract String getDefaultMask();

	public abstract void setDefaultMask(String defaultMask);

	public abstract String getDefaultAgg();

	public abstract void setDefaultAgg(String defaultAgg);

}
