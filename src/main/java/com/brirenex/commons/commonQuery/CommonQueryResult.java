/*
 * Marker type for query results; it declares no methods.
 */
package com.brirenex.commons.commonQuery;

public interface CommonQueryResult {
}
