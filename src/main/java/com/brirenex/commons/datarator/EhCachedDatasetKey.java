/*
 * Holds what identifies a cached query result. A key is built either by copying another
 * CachedDatasetKey field by field, or from a CacheableDataSet's cache-key map, after which that
 * data set fills in the rest through populateKey. Lists and maps are stored by reference, so
 * changing their contents after the key is placed in a hash map also changes its hash code.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.CacheableDataSet;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Key of a data set in the Ehcache based cache. Two keys are equal when query, columns, parameters,
 * data source, connection and store are equal; cache id, execution id, the active flag and the data
 * set copy are carried along but take no part in equality.
 */
public class EhCachedDatasetKey implements CachedDatasetKey {
	private static final long serialVersionUID = 1L;

	private BaseDataSetCacheImpl.CacheStore store;
	private String cacheId;
	private String executionId;
	private boolean active;
	private String query;
	private String dataSourceURI;
	private String connectionUrl;
	private List<String> columns;
	private Map<String, Object> params;
	/**
	 * Not serialized, so a deserialized key has no data set.
	 */
	private transient CacheableDataSet cachedDataSet;

	/**
	 * Copies all ten fields, including the ones outside equality, and shares the columns list and
	 * the params map with the source key.
	 */
	public EhCachedDatasetKey(CachedDatasetKey key) {
		store = key.getStore();
		cacheId = key.getCacheId();
		executionId = key.getExecutionId();
		active = key.isActive();
		query = key.getQuery();
		dataSourceURI = key.getDataSourceURI();
		connectionUrl = key.getConnectionUrl();
		columns = key.getColumns();
		params = key.getParams();
		cachedDataSet = key.getCachedDataSet();
	}

	/**
	 * Takes query, columns and parameters from the data set's cache key, as the interceptor
	 * returns it, then lets the data set add itself.
	 */
	@SuppressWarnings("unchecked")
	public EhCachedDatasetKey(CacheableDataSet base, CacheKeyInterceptor keyInterceptor) {
		// When an interceptor is present, its returned map is used in place of the raw key.
		// Without one, the raw key must itself be a Map or the cast fails. Missing entries leave
		// the field null.
		Map<String, Object> keyMap = (keyInterceptor != null)
				? keyInterceptor.getCacheKeyCalled(base.getCacheKey())
				: (Map<String, Object>) base.getCacheKey();
		query = (String) keyMap.get("query");
		columns = (List<String>) keyMap.get("columns");
		params = (Map<String, Object>) keyMap.get("params");
		// Runs after the three map values are set, so anything the data set sets here takes
		// precedence.
		base.populateKey(this);
	}

	public BaseDataSetCacheImpl.CacheStore getStore() {
		return store;
	}

	public void setStore(BaseDataSetCacheImpl.CacheStore store) {
		this.store = store;
	}

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getDataSourceURI() {
		return dataSourceURI;
	}

	public void setDataSourceURI(String dataSourceURI) {
		this.dataSourceURI = dataSourceURI;
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public void setCachedDataSet(CacheableDataSet cds) {
		this.cachedDataSet = cds;
	}

	public CacheableDataSet getCachedDataSet() {
		return cachedDataSet;
	}

	/**
	 * Lists exactly the six fields used by equals, so equal keys print the same text when their
	 * values print alike.
	 */
	public String toStringKey() {
		return "query=" + query + ", columns=" + columns + ", params=" + params + ", dataSourceURI=" + dataSourceURI
				+ ", connectionUrl=" + connectionUrl + ", store=" + store;
	}

	@Override
	public String toString() {
		return toStringKey();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// An instanceof test, so subclass instances can compare equal to this class.
		if (!(o instanceof EhCachedDatasetKey)) return false;
		EhCachedDatasetKey k = (EhCachedDatasetKey) o;
		// Objects.equals treats two nulls as equal, while store is compared by identity.
		return Objects.equals(query, k.query) && Objects.equals(columns, k.columns) && Objects.equals(params, k.params)
				&& Objects.equals(dataSourceURI, k.dataSourceURI) && Objects.equals(connectionUrl, k.connectionUrl)
				&& store == k.store;
	}

	@Override
	public int hashCode() {
		// Uses the same six fields as equals, so equal keys hash alike.
		return Objects.hash(query, columns, params, dataSourceURI, connectionUrl, store);
	}
}
