/*
 * Holds the five parts of a query (table mapping, select, filter, order list and named parameters)
 * as plain mutable fields. The getters serve the CommonQuery view, and
 * AbstractQueryResolver.resolve fills every part through the setters when it builds a translated
 * query. A part left unset stays null.
 */
package com.brirenex.commons.commonQuery;

import java.util.List;
import java.util.Map;

public class AbstractCommonQuery<ExprType> implements CommonQuery<ExprType> {
	private TableMapping from;
	private CommonSelect<ExprType> select;
	private CommonFilter<ExprType> filter;
	private List<CommonOrder<ExprType>> order;
	/**
	 * Parameters keyed by name. The setter stores the given map and the getter returns that same
	 * object.
	 */
	private Map<String, CommonParameter> parameters;
	
	public TableMapping getFrom() {
		return this.from;
	}
	
	public CommonSelect<ExprType> getSelect() {
		return this.select;
	}
	
	public CommonFilter<ExprType> getFilter() {
		return this.filter;
	}

	@Override
	public Map<String, CommonParameter> getParameters() {
		return this.parameters;
	}
	
	public List<CommonOrder<ExprType>> getOrder() {
		return this.order;
	}
	
	public void setFrom(TableMapping from) {
		this.from = from;
	}

	public void setSelect(CommonSelect<ExprType> select) {
		this.select = select;
	}

	public void setFilter(CommonFilter<ExprType> filter) {
		this.filter = filter;
	}

	public void setOrder(List<CommonOrder<ExprType>> order) {
		this.order = order;
	}

	public void setParameters(Map<String, CommonParameter> parameters) {
		this.parameters = parameters;
	}
}
