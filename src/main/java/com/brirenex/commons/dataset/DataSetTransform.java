/*
 * Names the kinds of data set transform as string constants and declares the contract that each
 * transform reports its type and applies itself from one data set into another, optionally with an
 * action object.
 */
package com.brirenex.commons.dataset;

public interface DataSetTransform {

	public static final String COPY = "copy";
	public static final String SELECT_FIELDS = "selectFields";
	public static final String JOIN = "join";
	public static final String SORT = "sort";
	public static final String GROUP = "group";
	public static final String ADD_FILTER = "addFilter";
	
	public static final String ADD_FIELD = "addField";
	
	public static final String ADD_AGGREGATE_FIELD = "addAggregateField";	
	
	public static final String GET_VALUE_SET = "getValueSet";
	

	
	public String getType();
	
	public String apply(DataSet ds, DataSet dest);
	
	public String apply(DataSet ds1, DataSet ds2, Object action);

}
