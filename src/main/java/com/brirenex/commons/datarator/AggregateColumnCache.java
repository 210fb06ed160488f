/*
 * Cache of computed aggregate columns keyed by QueryKey, with removal by key or by source.
 */
package com.brirenex.commons.datarator;

public interface AggregateColumnCache {
	CalcColumnsObject getColumns(QueryKey qkey);

	void putColumns(QueryKey qeury, CalcColumnsObject obj);

	void removeColumns(QueryKey qkey);

	void removeAll(String src);
}
