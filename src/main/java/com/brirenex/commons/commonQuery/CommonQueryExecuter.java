/*
 * Runs a query of any expression type and returns its result.
 */
package com.brirenex.commons.commonQuery;

public interface CommonQueryExecuter {
    public CommonQueryResult execute(CommonQuery<?> query);
}
