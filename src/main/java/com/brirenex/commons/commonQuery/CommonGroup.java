/*
 * Query field that also exposes its underlying field and sort direction.
 */
package com.brirenex.commons.commonQuery;

public interface CommonGroup<ExprType> extends CommonQueryField<ExprType> {
	public CommonQueryField<ExprType> getField();
	public Sort getSort();

	public enum Sort {
		ASCENDING, DESCENDING, NONE;
 	}
}
