/*
 * Identifies a cached data set by query, data source, connection, columns and parameters, and
 * carries cache bookkeeping: store, cache id, execution id and whether it names the active entry.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.CacheableDataSet;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface CachedDatasetKey extends Serializable {
	/**
	 * The base cache sets this to FIRST in stage mode when unassigned.
	 */
	public BaseDataSetCacheImpl.CacheStore getStore();
	public void setStore(BaseDataSetCacheImpl.CacheStore store);
	
	/**
	 * Overwritten with the created data's id before the entry is stored.
	 */
	public String getCacheId();
    public void setCacheId(String cacheId);
    
    public String getExecutionId();
    public void setExecutionId(String executionId);
    
    /**
     * True for an Active entry, false for a Shadow one.
     */
    public boolean isActive();
    public void setActive(boolean active);
    
	public String getQuery();
    public void setQuery(String query);
    
    public String getDataSourceURI();
	public void setDataSourceURI(String dataSourceURI);
    
	
    public String getConnectionUrl();
    public void setConnectionUrl(String connectionUrl);
    
    public List<String> getColumns();
    public void setColumns(List<String> columns);
    
    public Map<String, Object> getParams();
    public void setParams(Map<String, Object> params);
    
    public void setCachedDataSet(CacheableDataSet cds);
    public CacheableDataSet getCachedDataSet();
    public String toStringKey();
    
    
}
