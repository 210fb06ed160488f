/*
 * Keeps diagnostic snapshots of data sets in two Ehcache stores: one holds the snapshot data under
 * its main key, and the other maps an initial key to that main key. A snapshot is stored with
 * addDiagnosticItemCache, and storeKey records the mapping to it. Later a lookup goes through
 * lookupKey and then lookupDiagnosticDataSet. clearDiagnosticCache and removeAll clear both
 * stores, while deleteCache, getDataSets and getDataSet scan the data store's keys as
 * CachedDatasetKey.
 */
package com.brirenex.commons.datarator;

import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiagnosticCache 
{
	private static final Log log = LogFactory.getLog(ShadowCacheImpl.class); 
	
	// the cache of Datasets.
	private Ehcache diagnosticAdhocCache;
	// key transformations 
	private Ehcache diagnosticAdhocKeyCache;

	public void setDiagnosticAdhocCache(Ehcache cache) {
		diagnosticAdhocCache = cache;
	}

	public void setDiagnosticAdhocKeyCache(Ehcache cache) {
		diagnosticAdhocKeyCache = cache;
	}
	
	
	/**
	 * Only overwrites an entry that is still present, so an entry that was removed or expired is
	 * not brought back. Ehcache's replace(old, new) succeeds only while the cache still holds the
	 * element read here.
	 */
	void replaceDiagnosticDataSet(CachedDatasetKey key, CachedData ds) {
		Element el = diagnosticAdhocCache.get(key);
		// has it been removed or expired
		if ( el != null ) {
			Element element = new Element(key, ds);;
			// Both per-element times are set to 0 instead of leaving the cache's defaults in
			// force, as in addDiagnosticItemCache and storeKey.
			element.setTimeToIdle(0);
			element.setTimeToLive(0);
			diagnosticAdhocCache.replace(el, element);
			diagnosticAdhocCache.flush();
		}
	}
	
	CachedData lookupDiagnosticDataSet( CachedDatasetKey key ) {
		Element element = null;
		
		element = diagnosticAdhocCache.get( key );
		if ( element != null ) {
			return (CachedData) element.getObjectValue();
		}
		
		return null;
	}

	void addDiagnosticItemCache(Object key, CachedData ds) {

		Element element = new Element(key, ds);
		element.setTimeToIdle(0);
		element.setTimeToLive(0);
		diagnosticAdhocCache.put( element );
		diagnosticAdhocCache.flush();
		diagnosticAdhocKeyCache.flush();
		
	}
	
	/**
	 * A key that maps to a main key removes both the snapshot and the mapping; an unmapped key is
	 * treated as the snapshot key itself. Null entries in the list are skipped.
	 */
	void clearDiagnosticCache( List keys ) {
		for ( Object key : keys ) {
			if (key != null) {
				Object keyMain = lookupKey(key);
				if (keyMain == null) {
					diagnosticAdhocCache.remove(key);
				}
				else{
				 diagnosticAdhocCache.remove(keyMain);
				 diagnosticAdhocKeyCache.remove(key);
				}
			}
		}
	}
	
	Object lookupKey(Object key){
		Element el = diagnosticAdhocKeyCache.get(key);
		if(el!=null){
			return el.getObjectValue();
		}
		return null;
	}
	
	/**
	 * The old mapping for initialkey is removed first, so the key ends with exactly the new
	 * mapping.
	 */
	void storeKey(Object initialkey, Object key){
		diagnosticAdhocKeyCache.remove(initialkey);
		Element element = new Element(initialkey, key);
		element.setTimeToIdle(0);
		element.setTimeToLive(0);
		diagnosticAdhocKeyCache.put( element );
	}
	
	void removeAll() {
		diagnosticAdhocCache.removeAll();
		diagnosticAdhocKeyCache.removeAll();
	}
	
	@SuppressWarnings("unchecked")
	void deleteCache (String cacheId) {
        try {
            // Every key is cast to CachedDatasetKey; any exception ends the scan and is only
            // logged, and entries removed before it stay removed.
            for (Object key : diagnosticAdhocCache.getKeys() ) {
                if (((CachedDatasetKey) key).getCacheId().equals(cacheId)) {
                    diagnosticAdhocCache.remove(key);
                }
            }
        }
        catch (Exception e ) {
            log.error(String.format("Failed to delete diagnostic cache for cache id %s", cacheId));
        };
    }
	
	@SuppressWarnings("unchecked")
	List<Object> getDataSets(List<Object> datasets){
		try {
			for (Object key : diagnosticAdhocCache.getKeys()) {
				Element elm = diagnosticAdhocCache.get(key);
				if (elm != null && ((CachedDatasetKey) key).isActive()) {
					datasets.add(elm.getObjectValue());
				}
			}
		} catch (Exception e) {
			log.error("Failed to add diagnostic snapshots to the data sets");
		}
		return datasets;
	}
	
	@SuppressWarnings("unchecked")
	CachedData getDataSet(String cacheId) {
		try {
			for (Object key : diagnosticAdhocCache.getKeys()) {
				if (((CachedDatasetKey) key).getCacheId().equals(cacheId)) {
					return (CachedData) diagnosticAdhocCache.get(key).getValue();
				}
			}
		} catch (Exception e) {
			log.error(String.format("Failed to get diagnostic data set for cache id %s", cacheId));
		}
		return null;
	}
	
}
