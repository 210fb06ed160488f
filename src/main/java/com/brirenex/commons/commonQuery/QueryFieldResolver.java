/*
 * Translates one query field into another expression type.
 */
package com.brirenex.commons.commonQuery;

public interface QueryFieldResolver<SrcType, DestType> {
    public CommonQueryField<DestType> resolve(CommonQueryField<SrcType> field);
}
