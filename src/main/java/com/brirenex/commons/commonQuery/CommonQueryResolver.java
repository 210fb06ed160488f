/*
 * Turns a query over one expression type into one over another.
 */
package com.brirenex.commons.commonQuery;

public interface CommonQueryResolver<SrcType, DestType> {
	public CommonQuery<DestType> resolve(CommonQuery<SrcType> query);
}
