/*
 * Select with no levels: a list of groups plus a list of output fields.
 */
package com.brirenex.commons.commonQuery;

import java.util.List;

public interface FlatSelect<ExprType> extends CommonSelect<ExprType> {
	public List<CommonGroup<ExprType>> getGroups();
	public List<CommonQueryField<ExprType>> getFields();
}
