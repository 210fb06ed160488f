/*
 * Read view of a query: table mapping, select, filter, named parameters and ordering, all in one
 * expression type.
 */
package com.brirenex.commons.commonQuery;

import java.util.List;
import java.util.Map;

public interface CommonQuery<ExprType> {
	public TableMapping getFrom();
	public CommonSelect<ExprType> getSelect();
	public CommonFilter<ExprType> getFilter();
	public Map<String, CommonParameter> getParameters();

	public List<CommonOrder<ExprType>> getOrder();
}
