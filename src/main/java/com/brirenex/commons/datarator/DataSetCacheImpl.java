/*
 * Keeps cached datasets in a synchronized map keyed by caller-supplied keys, with a shared
 * instance created on the first getInstance call. Construction starts a daemon thread that sleeps
 * cleanerInterval seconds, then, between lockCache and unlockCache, passes the live map to the
 * cleaner if one is set. Lookups touch any entry they find, while deletion and retrieval by id
 * scan the values for the first matching id.
 */
package com.brirenex.commons.datarator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * singleton class to cache datasets for reuse.
 *
 */
public class DataSetCacheImpl extends BaseDataSetCacheImpl {

	static final Log log = LogFactory.getLog(DataSetCacheImpl.class);

	private Map cacheMap;
	private Thread cleanerThread;

	/**
	 * The JVM initializes Holder on first access, so the shared instance and its cleaner thread
	 * start only when getInstance is first called, and that creation is thread-safe.
	 */
	private static class Holder {
		static final DataSetCacheImpl instance = new DataSetCacheImpl();
	}
	
	public static DataSetCacheImpl getInstance() {
		return Holder.instance;
	}
	
	/**
	 * Rounds down to whole seconds and pads seconds under 10, so 125000 ms gives 125 s and then
	 * "2:05".
	 */
	public static String printInterval(long ms) {
		long totalSecs = ms / 1000;
		long mins = totalSecs / 60;
		long secs = totalSecs % 60;
		return mins + ":" + (secs < 10 ? "0" : "") + secs;
	}

	public DataSetCacheImpl() {
		cacheMap = Collections.synchronizedMap(new HashMap());
		cleanerThread = new Thread(new CacheCleanerRunner());
		// Daemon status keeps this endless loop from holding the JVM open.
		cleanerThread.setDaemon(true);
		cleanerThread.setName("DataSetCache cleaner");
		cleanerThread.start();
	}
	
	class CacheCleanerRunner implements Runnable {

		public void run() {
			while (true) {
				try {
					// An interrupt only cuts the sleep short, and a cleaning pass still follows.
					Thread.sleep(cleanerInterval * 1000);
				} catch (InterruptedException ex) {
				}
				lockCache();
				try {
					if (getCleaner() != null) {
						getCleaner().cleanCache(cacheMap);
					}
				} catch (Throwable t) {
					// Any Throwable from the cleaner is logged and the thread keeps running;
					// finally still releases the lock.
					log.error("Cache cleaner failed", t);
				} finally {
					unlockCache();
				}
			}
		}
	};
    
	@Override
	public CachedData lookupDataSet(Object key) {
		CachedData ds = null;
		ds = (CachedData) cacheMap.get(key);
		
		if (log.isDebugEnabled()) {
			log.debug(keyStr(key)+((ds==null)?" not found":" found"));
		}
		
		if (ds!=null) {
			ds.touch();
		}
		
		return ds;
	}
	
	public void addDataSet(Object key, CachedData ds) {
		cacheMap.put(key, ds);
		if (log.isDebugEnabled()) {
			log.debug(keyStr(key)+" added");
		}
	}

	/**
	 * Removes only the first value whose id matches, and any later duplicates remain.
	 */
	public void doDeleteDataSet(int cacheId) {
		Iterator dsi = cacheMap.values().iterator();
		while (dsi.hasNext()) {
			CachedData ds = (CachedData) dsi.next();
			if (ds.getId() == cacheId) {
				dsi.remove();
				break;
			}
		}
	}
	
	public void doClear() {
		cacheMap.clear();
	}

	/**
	 * return the datasets in the cache
	 */
	public Collection getDataSets() {
		// The view is backed by the live map, so later adds and removals show through it.
		return Collections.unmodifiableCollection(cacheMap.values());
	}
	
	public CachedData getDataSet(int cacheId) {
		Iterator dsi = cacheMap.values().iterator();
		while (dsi.hasNext()) {
			CachedData ds = (CachedData) dsi.next();
			if (ds.getId() == cacheId) {
				return ds;
			}
		}
		return null;
	}
    
}
