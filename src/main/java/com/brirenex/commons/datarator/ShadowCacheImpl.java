package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetCacheOptions;

import java.util.List;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Staged data sets. Each key names one of two stores, so a data set can be fetched again into the
 * other store (prefetch) while the one in use stays readable. A second cache maps the caller's
 * initial key to the key its data is stored under.
 */
public class ShadowCacheImpl implements ShadowCache {
	private static final Log log = LogFactory.getLog(ShadowCacheImpl.class);

	// the data sets, by CachedDatasetKey (store included)
	private Ehcache shadowCache;
	// initial key -> CachedDatasetKey
	private Ehcache shadowKeyCache;

	public void setShadowCache(Ehcache shadowCache) {
		this.shadowCache = shadowCache;
	}

	public void setShadowKeyCache(Ehcache shadowKeyCache) {
		this.shadowKeyCache = shadowKeyCache;
	}

	/**
	 * Live and idle times come from the data set's own cache options.
	 */
	public void addItemCache(Object key, CachedData ds) {
		DataSetCacheOptions options = ds.getCacheOptions();
		shadowCache.put(new Element(key, ds, null, options.getTimeToIdle(), options.getTimeToLive()));
	}

	private CachedData lookup(Object key) {
		Element el = shadowCache.get(key);
		return el == null ? null : (CachedData) el.getObjectValue();
	}

	/**
	 * The same key in the other store.
	 */
	private CachedDatasetKey otherStoreKey(CachedDatasetKey key) {
		CachedDatasetKey other = new EhCachedDatasetKey(key);
		other.setStore(key.getStore() == BaseDataSetCacheImpl.CacheStore.SECOND
				? BaseDataSetCacheImpl.CacheStore.FIRST : BaseDataSetCacheImpl.CacheStore.SECOND);
		other.setCacheId(null);
		return other;
	}

	public boolean isItemExpired(CachedDatasetKey key) {
		CachedData ds = lookup(key);
		return ds == null || ds.isExpired();
	}

	/**
	 * True once complete data is older than its prefetch minutes.
	 */
	public boolean isPrefetchNeeded(CachedDatasetKey key) {
		CachedData ds = lookup(key);
		if (ds == null || !ds.isComplete()) {
			return false;
		}
		DataSetCacheOptions options = ds.getCacheOptions();
		Integer minutes = options.getPrefetchMinutes();
		return Boolean.TRUE.equals(options.getPrefetch()) && minutes != null
				&& System.currentTimeMillis() - ds.getCreatedTime() >= minutes * 60000L;
	}

	/**
	 * True when the other store holds complete data for the key.
	 */
	public boolean isSwitchNeeded(CachedDatasetKey key) {
		CachedData ds = lookupPrefetchDataSet(key);
		return ds != null && ds.isComplete();
	}

	/**
	 * Expired or missing data comes back as no data, to be fetched again under the key. Data due
	 * for prefetch comes back as no data with the other store's key as shadow key, so it is
	 * fetched there and the initial key is moved to it. Otherwise the data in use is returned.
	 */
	public CachedResults switchActiveDataset(CachedDatasetKey key, CachedData toShadow, CachedData toActivate) {
		CachedResults results = new CachedResults();
		results.setKey(key);
		if (isItemExpired(key)) {
			return results;
		}
		if (isPrefetchNeeded(key)) {
			results.setShadowKey(otherStoreKey(key));
			results.setStoreKey(true);
			return results;
		}
		results.setCds(lookupActiveDataSet(key));
		return results;
	}

	public CachedData lookupPrefetchDataSet(CachedDatasetKey key) {
		return lookup(otherStoreKey(key));
	}

	public CachedData lookupActiveDataSet(CachedDatasetKey key) {
		CachedData ds = lookup(key);
		if (ds != null) {
			ds.touch();
		}
		return ds;
	}

	public boolean storeKey(Object key, Object cache) {
		shadowKeyCache.put(new Element(key, cache));
		return true;
	}

	public boolean clearData() {
		shadowCache.removeAll();
		shadowKeyCache.removeAll();
		return true;
	}

	public boolean flush() {
		shadowCache.flush();
		shadowKeyCache.flush();
		return true;
	}

	public Object lookupKey(Object key) {
		Element el = shadowKeyCache.get(key);
		return el == null ? null : el.getObjectValue();
	}

	public void deleteCache(String cacheId) {
		for (Object key : shadowCache.getKeys()) {
			CachedData ds = lookup(key);
			if (ds != null && cacheId.equals(ds.getId())) {
				shadowCache.remove(key);
			}
		}
	}

	public void removeCache(Object key) {
		shadowCache.remove(key);
	}

	/**
	 * Adds the staged data sets to the given list and returns it.
	 */
	public List<Object> getDatasets(List<Object> datasets) {
		shadowCache.evictExpiredElements();
		for (Object key : shadowCache.getKeys()) {
			CachedData ds = lookup(key);
			if (ds != null) {
				datasets.add(ds);
			}
		}
		return datasets;
	}

	public void getDetailsStage() {
		if (log.isDebugEnabled()) {
			for (Object key : shadowCache.getKeys()) {
				CachedData ds = lookup(key);
				log.debug(key + " -> " + (ds == null ? null : ds.getId() + " " + ds.getState()));
			}
		}
	}

	public CachedData getDataset(String cacheId) {
		for (Object key : shadowCache.getKeys()) {
			CachedData ds = lookup(key);
			if (ds != null && cacheId.equals(ds.getId())) {
				return ds;
			}
		}
		return null;
	}

	/**
	 * The data is swapped in only while an entry still exists under the key.
	 */
	public void replace(CachedDatasetKey key, CachedData ds) {
		Element el = shadowCache.get(key);
		if (el != null) {
			shadowCache.replace(el, new Element(key, ds, null, ds.getCacheOptions().getTimeToIdle(), ds.getCacheOptions().getTimeToLive()));
		}
	}
}
