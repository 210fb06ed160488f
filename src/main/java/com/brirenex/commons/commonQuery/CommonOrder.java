/*
 * One ordering term: an expression plus its direction flag.
 */
package com.brirenex.commons.commonQuery;

public interface CommonOrder<ExprType> {
	public ExprType getExpression();
	public boolean isAscending();
}
