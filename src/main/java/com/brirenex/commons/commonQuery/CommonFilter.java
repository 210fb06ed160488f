/*
 * Query filter given as separate where and having expressions.
 */
package com.brirenex.commons.commonQuery;

public interface CommonFilter<ExprType> {
	public ExprType getWhereFilter();
	public ExprType getHavingFilter();
}
