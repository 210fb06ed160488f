/*
 * Ehcache-backed data-set cache that spreads entries over three stores: an adhoc Ehcache, a
 * ShadowCacheImpl for data sets whose cache options are staged, and a DiagnosticCache for
 * snapshots. addDataSet attaches a listener before storing, and when the data set reports
 * Complete, the listener measures each column and re-puts the entry. Key translation and staged
 * lookups are delegated to the shadow cache. Deletes, clears and listings go to all three stores.
 * A daemon timer started after Spring injects the properties runs the adhoc cache cleaner every
 * minute until shutdown cancels it.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetCacheOptions;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.jasperserver.api.common.util.EhCacheCleanerRunner;

import io.github.resilience4j.retry.Retry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.pool.SizeOfEngine;
import net.sf.ehcache.pool.impl.DefaultSizeOfEngine;
import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Query;
import net.sf.ehcache.search.Result;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class EhCacheImpl extends BaseDataSetCacheImpl implements InitializingBean // InitializingBean is to start the CleanerTimer thread
{
    static final Log log = LogFactory.getLog(EhCacheImpl.class);

    // base manager API and implementation

    private Ehcache adhocCache;
    private ShadowCacheImpl shadowCache;
	private DiagnosticCache diagnosticCache;


    
    public ShadowCacheImpl getShadowCache() {
			return shadowCache;
	}

	public void setShadowCache(ShadowCacheImpl shadowCache) {
			this.shadowCache = shadowCache;
	}
	
	HashMap<Object, Object> test = new HashMap<Object, Object>();
	private SizeOfEngine sizer;


    /**
     *  Timer that periodically runs the adhoc cache cleaner.
     */
    private final String cleanerTaskName = "JasperServer Adhoc EhCache Cleaner";
    private Timer cleanerTimer;
    /**
     * adhocCache must already be injected here, because the cleaner task captures this reference
     * and a later setAdhocCache does not reach it.
     */
    public void afterPropertiesSet() throws Exception {
        cleanerTimer = startCleanerThread(cleanerTaskName, adhocCache);
    }



    @Override
    Optional<Retry> getRetry() {
        // Supplies no retry policy.
        return Optional.empty();
    }

    public CachedDatasetKey createKey(CachedDatasetKey key) {
		return new EhCachedDatasetKey(key);
	}
	
	public CachedDatasetKey createKey(CacheableDataSet base,
			CacheKeyInterceptor keyInterceptor) {
		return new EhCachedDatasetKey(base, keyInterceptor);
	}

	public CachedData createData(DataSet base, String id, DataColumnFactory columnFactory) throws DataSetException
	{
		return new EhCachedData(base, id, columnFactory);
	}

	/**
	 * The key must be a CachedDatasetKey. One with no store is looked up in the adhoc cache and
	 * yields null on a miss, and any other is answered by the shadow cache's active data set.
	 */
	public CachedData lookupDataSet(Object key)
    {
        Element element = null;

        if ( log.isDebugEnabled() ) log.debug( keyStr( key ) + " Inside data Look up");
        if ( ((CachedDatasetKey) key).getStore() == null ) {
            element = adhocCache.get( key );
            if ( log.isDebugEnabled() ) {
                log.debug( keyStr( key ) + ( element == null ?
                        " not found in adhoc Cache" : " found in adhoc cache" ) );
            }
            if ( element != null) {
                return (CachedData) element.getValue();
            }
        }
        else{
        	return shadowCache.lookupActiveDataSet( (CachedDatasetKey) key );
        }

        return null;
    }

	/**
	 * Resolves the caller's key through the diagnostic key map and tries the snapshot first, then
	 * the regular lookup. A null or unmapped key, or a miss in both, ends in a DataSetException,
	 * so this never returns null.
	 */
	public CachedData getDiagnosticCache(Object cacheKey) throws DataSetException {
		CachedData result = null;
		CachedDatasetKey key = null;
		
		if ( cacheKey != null ) {
			key = (CachedDatasetKey) diagnosticCache.lookupKey( cacheKey );
		}
		if ( key != null ) {
			result =  diagnosticCache.lookupDiagnosticDataSet(key);
			//if snapshot does not exist get data form regular cache
			if(result == null){
				result = lookupDataSet(key);
			}
		}
		if(result == null){
			throw new DataSetException( String.format("Diagnostic data snapshot does not exist for the key: %s", cacheKey));
		}

		return result;
	}
	
	/**
	 * Has no prefetch store, so it always returns null.
	 */
	protected CachedData lookupPrefetchDataSet(Object key){
		return null;
	}

	protected Object lookupKey(Object key) {
		return shadowCache.lookupKey( key );
	}
	
    /**
     * The ttl, data set and interceptor arguments are not used, so this behaves like lookupKey but
     * synchronized on this instance.
     */
    protected synchronized Object lookupKeyCheckTTL(Object key, Integer ttl, CacheableDataSet cds, CacheKeyInterceptor interceptor) 
    {
    	return shadowCache.lookupKey( key );
    }

	/**
	 * The tti and ttl arguments are not passed to the shadow cache.
	 */
	protected void storeKey(Object key, Object keyStage, Integer tti, Integer ttl) {
		shadowCache.storeKey(key, keyStage);
	}

	protected void storeShadowKey(Object key, Object keyStage, Object newKey ) {
		if(newKey != null){
			shadowCache.storeKey(key, keyStage);
		}
		else{
			shadowCache.storeKey(key, keyStage);
		}
		if ( log.isDebugEnabled() ) log.debug((newKey != null ? newKey : key.toString()) + " key added" );
	}
	
	protected void storeDiagnosticKey(Object diagnosticKey,  Object cacheKey) {
		diagnosticCache.storeKey(diagnosticKey, cacheKey);
	}

	/**
	 * Created on first use and reused for every later column measurement.
	 */
	SizeOfEngine getSizer() {
		if ( sizer == null ) {
			sizer = new DefaultSizeOfEngine(1000, false);
		}
		return sizer;
	}
	
	/**
	 * Attached by addDataSet; on Complete it sizes every column and re-puts the entry under its
	 * key. Custom serialization writes only the key.
	 */
	public class StateListenerImpl implements CachedData.StateListener, Serializable
	{
		private Object key;

		public void setKey(Object key) {
			this.key = key;
		}

		@Override
		public boolean stateChanged(CachedData cachedData, CachedData.State newState) 
		{
			cachedData.getCacheOptions();
			switch( newState ) {
			// Every column gets its measured byte count before replace, so the entry re-put below
			// carries the sized columns.
			case Complete:
				long start = System.currentTimeMillis();
				for ( String colName : cachedData.getColumnNames() ) {
					DataColumn col = cachedData.getColumn( colName );
					col.setBytesUsed(getSizer().sizeOf(col, null, null).getCalculated());
					if ( log.isDebugEnabled() ) {
						log.debug( colName + "(" + col.getType().getSimpleName() + ") n=" + col.cardinality() + " bytes=" + col.getBytesUsed() );
					}
				}
				log.debug( "time for calculating memory: " + (System.currentTimeMillis() - start) + " ms"); 
				replace( key, cachedData );
				// Returns true only for Complete; every other state is left unhandled and returns
				// false.
				return true;
			default: return false;
			}
			
			
		}
		private void writeObject ( ObjectOutputStream stream) throws IOException
	    {
	        stream.writeObject(key);
	    }

	    private void readObject ( ObjectInputStream stream) throws IOException, ClassNotFoundException
	    {
	       key = stream.readObject();
	    }
		
	}

	/**
	 * Refreshes the diagnostic snapshot once its data set is complete.
	 */
	private class DiagnosticCacheStateListener implements CachedData.StateListener, Serializable{
		/**
		 * Serialization writes only the key, as in StateListenerImpl.
		 */
		private static final long serialVersionUID = 150407231500L;
		private Serializable key;
		
		public DiagnosticCacheStateListener(Serializable key) {
			this.key = key;
		}
		
		@Override
		public boolean stateChanged(CachedData cachedData, CachedData.State newState) {
			boolean result = false;
			// If the snapshot was removed before completion, replaceDiagnosticDataSet finds no
			// entry and nothing is stored.
			if(CachedData.State.Complete.equals(newState)){
				diagnosticCache.replaceDiagnosticDataSet( (CachedDatasetKey) this.key, cachedData );
				result = true;
			}
			return result;
		}
		
		  private void writeObject ( ObjectOutputStream stream) throws IOException
		    {
		        stream.writeObject(key);
		    }

		    private void readObject ( ObjectInputStream stream) throws IOException, ClassNotFoundException
		    {
		       key = (Serializable) stream.readObject();
		    }
		
	}
	
	
	/**
	 * The listener is attached before the snapshot is put, so a completion that follows the put
	 * refreshes the stored entry.
	 */
	private void addDiagnosticDataSet(Serializable key, CachedData ds ) {

		DiagnosticCacheStateListener stateListener = new DiagnosticCacheStateListener (key);
			ds.addListener(stateListener);
		
		diagnosticCache.addDiagnosticItemCache(key, ds);
	}
	
	
	
	@Override
	protected void saveDiagnosticCache(CachedData base, Object initialKey, CachedDatasetKey cacheKey) throws DataSetException {
		if ( base == null ) {
			throw new IllegalArgumentException( "base is null" );
		}
		if ( initialKey == null ) {
			throw new IllegalArgumentException( "initialKey is null" );
		}
		CachedDatasetKey key = (CachedDatasetKey) diagnosticCache.lookupKey( initialKey );
		if ( key == null ) {
			if(cacheKey != null ){
				key = cacheKey;
			}
			else if ( base.getCacheKey() instanceof CachedDatasetKey ) {
				key = (CachedDatasetKey) base.getCacheKey();
			}
		}
		if ( key != null ) {
			diagnosticCache.storeKey(initialKey, key);
			lockCache();
			try {
				key.setCacheId( base.getId() );
				base.setCacheKey( key );
				addDiagnosticDataSet( key, base );
			} finally {
				unlockCache();
			}
		}
		
	}

	/**
	 * A staged data set goes to the shadow cache. Otherwise an adhoc entry is replaced only if it
	 * still exists, with the data set's idle and live times, so an evicted entry stays gone.
	 */
	public void replace(Object key, CachedData ds) 
	{
		if ( ds.getCacheOptions().getStage() ) {
			shadowCache.replace((CachedDatasetKey) key, ds );
		}
		else {
			Element el = adhocCache.get( key );
			if ( el != null ) {
				adhocCache.replace(el, new Element(key, ds, null, ds.getCacheOptions().getTimeToIdle(), ds.getCacheOptions().getTimeToLive() ) );
			}
		}
	}

	/**
	 * The listener is registered before the put so that the Complete transition can find and
	 * re-size the stored entry.
	 */
	public void addDataSet(Object key, CachedData ds) 
	{

		StateListenerImpl lst = new StateListenerImpl();
		lst.setKey(key);
		ds.addListener(lst);

		addItemCache(key, ds);
		if ( log.isDebugEnabled() ) log.debug( keyStr( key ) + " added" );
	}
	
	public CachedResults switchActiveDataset(CachedDatasetKey key, CachedData obj, CachedData cdsShadow){
        return shadowCache.switchActiveDataset(key, obj, cdsShadow);
    }
	
	public void doDeleteDataSet(String cacheId) 
	{
		// Relies on a searchable "id" attribute in the adhoc cache. The adhoc entry is removed
		// only when exactly one match is found, but the shadow and diagnostic stores are purged
		// for the id in every case.
		Attribute<String> id = adhocCache.getSearchAttribute("id");
		Query query = adhocCache.createQuery().includeKeys().addCriteria(id.eq(cacheId));
        List<Result> results = query.execute().all();
        if (results.size() == 1){
        	Object key = results.get(0).getKey();
        	adhocCache.remove(key);
        }
        shadowCache.deleteCache (cacheId);
		diagnosticCache.deleteCache( cacheId);

	}
	public void doDeleteDataSet(CachedDatasetKey key, boolean force)
	{
		// no-op
	}
	
	private boolean addItemCache(Object key, CachedData ds) 
	{

		DataSetCacheOptions cacheOptions = ds.getCacheOptions();
		
		// Staged data sets bypass the adhoc cache; others are put with their own idle and live
		// times. The method reports true either way.
		if ( cacheOptions.getStage() ) {
			shadowCache.addItemCache(key, ds);
		}
		else{
			adhocCache.put(new Element(key, ds, null, cacheOptions.getTimeToIdle(), cacheOptions.getTimeToLive() ));
		}
		return true;
	}
	
	private boolean removeItemCache(Object key, boolean stage, String id) 
	{

		
		if ( stage ) {
			shadowCache.removeCache ( key );
		}
		else{
			adhocCache.remove(new Element(key, null ));
		}
		return true;
	}

	/**
	 * Clears all three stores, whereas doClearStage clears only the shadow cache.
	 */
	public void doClear() 
	{
		adhocCache.removeAll();
		shadowCache.clearData();
		diagnosticCache.removeAll();
	}

	public void doClearStage() {
		shadowCache.clearData();
		
	}

	@SuppressWarnings("unchecked")
	public Collection getDataSets() 
	{
		// Expired elements are evicted first so the search below does not list them.
		adhocCache.evictExpiredElements();
		
		Attribute<Long> creationTime = adhocCache.getSearchAttribute("creationTime"); 
		Attribute<Long> lastAccessTime = adhocCache.getSearchAttribute("lastAccessTime");
		Attribute<Long> hitCount = adhocCache.getSearchAttribute("hitCount");
		        
        Query query = adhocCache.createQuery().includeValues().includeAttribute(creationTime, lastAccessTime, hitCount);
        List<Result> results = query.execute().all();
        List<Object> datasets = new ArrayList<Object>();
        // Non-CachedData values are skipped. Each data set gets its last-use time and hit count
        // from Ehcache's search attributes before it is collected.
        for (Result r : results ) {
        	if (r.getValue() instanceof CachedData){
            	CachedData ds = (CachedData) r.getValue();
            	ds.setLastUsedTime(r.getAttribute(lastAccessTime));
            	ds.setTimesUsed(r.getAttribute(hitCount));
            	datasets.add(r.getValue());
            }
        }
        // Active diagnostic snapshots are appended to the same list, and the shadow cache returns
        // the final collection.
        diagnosticCache.getDataSets(datasets);
		return shadowCache.getDatasets(datasets);
	}

	protected void getDetailsStage() {
		shadowCache.getDetailsStage();
		
	}

	/**
	 * Checks only the adhoc cache, unlike the cache-id overload.
	 */
	public CachedData getDataSet(CachedDatasetKey key) {
		Element element = adhocCache.get(key);
		return ( element != null ? (CachedData) element.getObjectValue() : null );
	}

	/**
	 * Searches by id in the adhoc cache, which must yield exactly one match, then the shadow
	 * cache, then the diagnostic snapshots, and returns null if none has it.
	 */
	public CachedData getDataSet(String cacheId)
	{
		Attribute<String> id = adhocCache.getSearchAttribute("id");
		Query query = adhocCache.createQuery().includeValues().addCriteria(id.eq(cacheId));
        List<Result> results = query.execute().all();
        if (results.size() == 1){
        	return (CachedData) results.get(0).getValue();
        }
        CachedData result =  shadowCache.getDataset(cacheId);
		return (result != null ? result : diagnosticCache.getDataSet(cacheId));
	}
	
	public void setAdhocCache(Ehcache cache) {
		adhocCache = cache;
	}

	public Ehcache getAdhocCache() {
		return adhocCache;
	}
	public void setDiagnosticCache(DiagnosticCache cache) {
		diagnosticCache = cache;
	}
	
	public void clearDiagnosticCache(List keys){
		diagnosticCache.clearDiagnosticCache(keys);
	}


    public static Timer startCleanerThread(String cleanerTaskName, Ehcache adhocCache ) {
        // start the cleaner
        TimerTask timerTask = new EhCacheCleanerRunner(cleanerTaskName, adhocCache);
        // As a daemon, the timer thread does not keep the JVM alive; the first run is one minute
        // after start, then every minute.
        Timer cleanerTimer = new Timer(cleanerTaskName, /* isDaemon */ true);
        long delay_ms = 60000; // 1 minute
        long recurrence_ms = 60000; // 1 minute
        cleanerTimer.schedule( timerTask, delay_ms, recurrence_ms );

        return cleanerTimer;
    }

    public void shutdown() {
        shutdown(cleanerTimer);
    }

    /**
     * Tolerates a null timer, e.g. when afterPropertiesSet never ran.
     */
    public static void shutdown(Timer cleanerTimer) {
        log.warn(" -- JasperServer:  EhCacheImpl shutdown called.  This normal shutdown operation. ");
        if ( cleanerTimer != null ) {
            log.warn(" -- JasperServer:  EhCacheImpl calling cleanerTimer.cancel().  This normal shutdown operation. ");
            cleanerTimer.cancel();
        }
    }
}
