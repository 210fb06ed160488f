package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.CachedDatasetKey;

import java.util.List;

/**
 * An interface for a cacheable {@link DataSet}. The DataSetCache
 * manages a set of {@link CacheableDataSet} objects.
 */
public interface CacheableDataSet extends DataSet {
    /**
     * The cache key identifies the data set to the cache. getDatasetKey and getColumnKeys are
     * further identifiers.
     */
    public String getDatasetKey();

    public List getColumnKeys();

    /**
     * Gets a unique cache key for this CacheableDataSet.
     * The cache key is used to uniquely identify this CacheableDataSet.
     *
     * @return A unique cache key
     */
    public Object getCacheKey();

    public void populateKey(CachedDatasetKey key);

    /**
     * Gets any options used by the cache.
     *
     * @return the cache options
     */
    public DataSetCacheOptions getCacheOptions();
}
