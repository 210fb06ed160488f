/*
 * Declares a cache that keeps an active and a prefetched data set per CachedDatasetKey. It offers
 * checks for expiry, prefetch and switching, lookups of each copy, a switch between them, and
 * generic key storage, flushing and removal.
 */
package com.brirenex.commons.datarator;

import java.util.List;

public interface ShadowCache {
	boolean isItemExpired(CachedDatasetKey key);
	boolean isPrefetchNeeded(CachedDatasetKey key);
	boolean isSwitchNeeded(CachedDatasetKey key);
	CachedResults switchActiveDataset(CachedDatasetKey key,CachedData toShadow,CachedData toActivate);
	CachedData lookupPrefetchDataSet(CachedDatasetKey key);
	CachedData lookupActiveDataSet(CachedDatasetKey key);
	boolean storeKey(Object key,Object cache);
	boolean clearData();
	boolean flush();
	Object lookupKey(Object key);
	void deleteCache(String cacheId);
	void removeCache(Object key);
	List<Object> getDatasets(List<Object> ids);
	void getDetailsStage();
	CachedData getDataset(String batchId);
	void replace(CachedDatasetKey key,CachedData previousResult);
}
