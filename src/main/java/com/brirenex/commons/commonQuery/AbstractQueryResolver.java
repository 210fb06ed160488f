/*
 * Turns a query whose expressions have one type into a query of another type by building a fresh
 * query and setting each part in turn. Subclasses supply the empty query and the select, filter
 * and order translations. By default the table mapping and parameters pass through unchanged, so
 * the new query shares those objects with the input.
 */
package com.brirenex.commons.commonQuery;

import java.util.List;
import java.util.Map;

public abstract class AbstractQueryResolver<SrcType, DestType> implements CommonQueryResolver<SrcType, DestType> {

	@Override
	public CommonQuery<DestType> resolve(CommonQuery<SrcType> inputQuery) {
		// All five parts are set below, so any values the new query starts with are replaced.
		AbstractCommonQuery<DestType> newQuery = createNewQuery();
		newQuery.setFrom(resolveTableMapping(inputQuery.getFrom()));
		newQuery.setSelect(resolveSelect(inputQuery.getSelect()));
		newQuery.setFilter(resolveFilter(inputQuery.getFilter()));
		newQuery.setOrder(resolveOrder(inputQuery.getOrder()));
		newQuery.setParameters(resolveParameters(inputQuery.getParameters()));
		return newQuery;
	}

	protected abstract AbstractCommonQuery<DestType> createNewQuery();
	
	protected TableMapping resolveTableMapping(TableMapping inputMapping) {
		return inputMapping;
	}

	/**
	 * This is private, so subclasses cannot change how parameters are handled, and the input map
	 * object is reused as is.
	 */
	private Map<String, CommonParameter> resolveParameters(Map<String, CommonParameter> parameters) {
		return parameters;
	}

	protected abstract CommonSelect<DestType> resolveSelect(CommonSelect<SrcType> select);
	
	protected abstract CommonFilter<DestType> resolveFilter(CommonFilter<SrcType> Filter);
	
	protected abstract List<CommonOrder<DestType>> resolveOrder(List<CommonOrder<SrcType>> order);

}
