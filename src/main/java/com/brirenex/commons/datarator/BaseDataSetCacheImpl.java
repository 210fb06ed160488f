/*
 * Provides the shared lookup-or-create logic for a data set cache, leaving storage, key handling
 * and diagnostics to abstract hooks that subclasses implement. getWorkingDataSet is the entry
 * point. It wraps column data sets directly. For any other data set it calls getCachedData,
 * optionally wrapped in a resilience4j Retry, which runs getCachedDataSet and then fetchData, and
 * it hands the result to the WorkingDataSetFactory. getCachedDataSet resolves or builds a key,
 * then, under one ReentrantLock, looks up, switches or creates the data, marks it Active or Shadow
 * and stores it. Deletes and clears take the same lock before calling the subclass's
 * doDeleteDataSet or doClear.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.util.QueryExecutionTimeoutException;

import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.vavr.CheckedFunction0;
import io.vavr.control.Try;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.sleuth.annotation.NewSpan;

public abstract class BaseDataSetCacheImpl implements DataSetCache {
	static final Log log = LogFactory.getLog(BaseDataSetCacheImpl.class);
	
	/**
	 * Initial value of cleanerInterval, exposed through its getter and setter.
	 */
	public static final int DEFAULT_CLEANER_INTERVAL = 60;
	
	/**
	 * Stage mode puts new or unassigned keys in FIRST; SECOND is not set anywhere in this class.
	 */
	public enum CacheStore {FIRST, SECOND};
	CacheKeyInterceptor keyInterceptor;
	protected int cleanerInterval = DEFAULT_CLEANER_INTERVAL;
	int defaultTimeoutMinutes = 60;
	int defaultUnusedTimeoutMinutes = 20;
	int cacheId = 1;
	private CacheCleaner cleaner;

	/**
	 * Cuts a key's text to its first 50 characters, e.g. an 80-character key keeps characters 0 to
	 * 49; a null key throws NullPointerException.
	 */
	protected static String keyStr(Object key) {
		String keyStr = key.toString();
        if (keyStr.length() > 50)
        	keyStr = keyStr.substring(0, 50);
		return keyStr;
	}
	
	/**
	 * An empty Optional makes getWorkingDataSet call getCachedData once, with no retry.
	 */
	abstract Optional<Retry> getRetry();
	abstract CachedDatasetKey createKey(CachedDatasetKey base);
	abstract CachedDatasetKey createKey(CacheableDataSet base, CacheKeyInterceptor keyInterceptor);
	abstract CachedData createData(DataSet base, String cacheId, DataColumnFactory columnFactory) throws DataSetException;
	
	/**
	 * Guards the lookup-or-create sequence in getCachedDataSet and every delete and clear; being
	 * reentrant, it can be taken again by the thread that already holds it.
	 */
	private Lock cacheLock = new ReentrantLock();
	protected void lockCache() {cacheLock.lock();}
	protected void unlockCache() {cacheLock.unlock();}
	

	private WorkingDataSetFactory workingDataSetFactory;
	/**
	 * Passed to createData for each new cached entry.
	 */
	private transient DataColumnFactory columnFactory;
	/**
	 * Filled by Spring from flushAdHocCacheOnRefresh, default true; getCachedDataSet unboxes it
	 * whenever the prefetch branch is not taken.
	 */
	@Value("${flushAdHocCacheOnRefresh:true}")
	private Boolean flushAdHocCacheOnRefresh;
	
	@Override
	@NewSpan("lookupCache")
	public CachedData getCachedDataSet(CacheableDataSet base, CachedData.StateListener listener, Object initialKey) throws DataSetException {
		
		// Diagnosed requests return the diagnostic entry at once, without taking the lock or
		// creating data.
		if(base.getCacheOptions().isDiagnosed() && initialKey !=null) {
			return getDiagnosticCache(new DiagnosticCacheKey(initialKey));
		}
		
		boolean firstTime = false;
		CachedDatasetKey key = null;
		boolean storeKey = false;
		// Stage mode with a caller key asks the subclass for a stored key checked against the
		// time-to-live; this runs before the lock is taken, and a null result falls through to
		// building a new key.
		if(base.getCacheOptions().getStage() && initialKey != null) {
			key = (CachedDatasetKey) lookupKeyCheckTTL(initialKey, base.getCacheOptions().getTimeToLive(), base, keyInterceptor);
		}
		// A new stage key starts in FIRST and sets firstTime, which keeps the prefetch switch
		// below from running; storeKey is set only when a caller key exists, so that mapping is
		// saved later.
		if (key == null) {			
			key = createKey(base, keyInterceptor);
			if(base.getCacheOptions().getStage()) {
				key.setStore(CacheStore.FIRST);
				firstTime = true;
			}
			if(base.getCacheOptions().getStage() && initialKey!=null) {
				storeKey = true;
			}
		} 
		CachedData cds = null;
		CachedData cdsShadow = null;
		
		// A looked-up key may carry no store yet; stage mode requires one, so it defaults to
		// FIRST.
		if(base.getCacheOptions().getStage() && key.getStore()==null) {
			key.setStore(CacheStore.FIRST);
		}
		// Stays false throughout this method, so the shadow-or-active choice below depends on
		// newKey alone.
		boolean activeExpired = false;
		
		lockCache();
		CachedDatasetKey newKey = null;
		try {
			// Prefetch on a known key lets the subclass decide which entry is live; cds and
			// cdsShadow are still null when passed. storeKey is overwritten, and a returned shadow
			// key together with a null cds makes the code below create the data as a Shadow entry.
			if(!firstTime && base.getCacheOptions().getPrefetch()) {
				if(log.isDebugEnabled()) {log.debug("not first time & prefetch job");}
				CachedResults cacheResults = switchActiveDataset(key, cds, cdsShadow);
				cds = cacheResults.getCds();
				storeKey = cacheResults.isStoreKey();
				newKey = cacheResults.getShadowKey();
			} else if(flushAdHocCacheOnRefresh && base.getCacheOptions().isPush()) {
				// no lookup: a fresh data set is created below
			} else if(base.getCacheOptions().isRefresh()) {
				// no lookup: a fresh data set is created below
			} else{
				if(log.isDebugEnabled()) {log.debug(" first time or not prefetch job");}
				// A miss returns null and leads to creation below.
				cds = lookupDataSet(key);
			}
			
			if(cds == null) {
				// Reuse the key's cache id when it has one, otherwise a random UUID string.
				String id = Optional.ofNullable(key.getCacheId()).orElseGet(() -> UUID.randomUUID().toString() );				
				cds = createData(base, id, columnFactory);			
				cds.getCacheOptions().accept(base.getCacheOptions());				
				if (listener != null)
					cds.addListener(listener);
				
				// Shadow path: key is replaced by a new key built from newKey and marked inactive,
				// and this replacement, not the looked-up key, is stored and later passed to
				// storeShadowKey.
				if(newKey !=null && !activeExpired) {
					key = createKey(newKey);
					cds.setDataStage(CachedData.DataStage.Shadow);
					key.setActive(false);
					cds.setCacheKey(key);
					if(log.isDebugEnabled()) {log.debug("Shadow data being added for key:" +key.toString());}
				} else {
					// Otherwise the data becomes the Active entry under the resolved key.
					cds.setDataStage(CachedData.DataStage.Active);
					key.setActive(true);
					cds.setCacheKey(key);	
					if(log.isDebugEnabled()) {log.debug("Active data being added");}
				}
				if (key != null) {
					// Key and data are linked both ways, with the key taking the data's id, before
					// addDataSet stores them together.
					key.setCacheId(cds.getId());				
					cds.setCacheKey(key);
					addDataSet(key, cds);
					if(log.isDebugEnabled()) {log.debug("dataset being added to cache "+ key.getCacheId() +" "+ key.isActive());}
				}
			}
			
			// newKey is null unless switchActiveDataset returned a shadow key.
			if(storeKey) {
				storeShadowKey(initialKey, key, newKey); 
			}
		} finally {
			// Released in finally, so an exception from a hook or from createData cannot leave the
			// cache locked.
			unlockCache();
		}
		
		
		// Diagnostic collection runs after the lock is released: stage mode stores only a key
		// mapping, otherwise the data itself is passed to saveDiagnosticCache with the resolved
		// key.
		if(base.getCacheOptions().isCollected() && initialKey !=null) {
			DiagnosticCacheKey diagnosticKey = new DiagnosticCacheKey(initialKey);
			if(base.getCacheOptions().getStage()) {
				storeDiagnosticKey(diagnosticKey, key);
			} else {
				saveDiagnosticCache(cds, diagnosticKey, key);
			}
			// Keep the diagnostic key on the data set's cache options
			base.getCacheOptions().setDiagnosedStageKey(diagnosticKey);
		}
		
		return cds;
	}
	

	@Override
	public WorkingDataSet getWorkingDataSet(CacheableDataSet cacheableDS) throws DataSetException {
		return getWorkingDataSet(cacheableDS, null, null, null);	}
	
	@Override
	public WorkingDataSet getWorkingDataSet(CacheableDataSet cacheableDS, Query execQuery) throws DataSetException {
		return getWorkingDataSet(cacheableDS, null, null, execQuery);	}

	@Override
	public WorkingDataSet getWorkingDataSet(CacheableDataSet cacheableDS, CachedData.StateListener listener, Object key, Query execQuery)
			throws DataSetException {
		// Column data sets are wrapped directly and never enter the cache, fetch or retry path.
		if (cacheableDS instanceof com.brirenex.commons.dataset.ColumnDataSet) {
			return workingDataSetFactory.getWorkingDataSet((com.brirenex.commons.dataset.ColumnDataSet)cacheableDS, cacheableDS, execQuery);
		}
		CachedData cds;
		// Each retry attempt reruns the full lookup-or-create and fetch; the same Retry is passed
		// down so getCachedData can tell retryable exceptions apart. After the last failed
		// attempt, the entry under the source data set's id is deleted and the cause wrapped.
		Optional<Retry> retry = getRetry();
		if(retry.isPresent()) {
			CheckedFunction0<CachedData> tryGetCachedData = Retry.decorateCheckedSupplier(retry.get(),
					() -> getCachedData(cacheableDS, listener, key, retry));
			cds = Try.of(tryGetCachedData).getOrElseThrow(e -> {
				deleteDataSet(cacheableDS.getId());
				return new DataSetException("Failed fetching dataset", e);
			});
		} else {
			cds = getCachedData(cacheableDS, listener, key, Optional.empty());
		}
		
		return workingDataSetFactory.getWorkingDataSet(cds, cacheableDS, execQuery);
	}

	/**
	 * A timeout deletes the entry and propagates unchanged. Other exceptions that match the
	 * Retry's exception predicate are rethrown as is and the entry is kept; all others delete the
	 * entry and are wrapped. With no Retry the predicate is empty, orElse(false) applies, and
	 * every failure takes the delete-and-wrap branch.
	 */
	private CachedData getCachedData(CacheableDataSet cacheableDS, CachedData.StateListener listener, Object key, Optional<Retry> retry) throws DataSetException {
		CachedData cds = getCachedDataSet(cacheableDS, listener, key);
		
		try {
			cds.fetchData();
		} catch(QueryExecutionTimeoutException e) {
			deleteDataSet(cds.getId());
			throw e;
		} catch(Exception e) {
			Optional<Predicate<Throwable>> retryPredicate = retry.map(Retry::getRetryConfig).map(RetryConfig::getExceptionPredicate);
			if(retryPredicate.map(p -> p.test(e)).orElse(false)) {
				throw e;				
			} else {
				deleteDataSet(cds.getId());
				throw new DataSetException("Failed fetching dataset", e);
			}
		}
		return cds;
	}
	
	/**
	 * addDataSet, switchActiveDataset, lookupDataSet and storeShadowKey are called from
	 * getCachedDataSet with the cache lock held; lookupKeyCheckTTL is called before the lock is
	 * taken, and storeDiagnosticKey after it is released.
	 */
	protected abstract void addDataSet(Object key, CachedData cds);
	public abstract CachedResults switchActiveDataset(CachedDatasetKey key, CachedData cds, CachedData cdsShadow);
	protected abstract CachedData lookupDataSet(Object key);
	protected abstract CachedData lookupPrefetchDataSet(Object key);
	protected abstract void getDetailsStage();
	protected abstract Object lookupKey(Object key);
	protected abstract Object lookupKeyCheckTTL(Object initialKey, Integer timeToLive, CacheableDataSet base, CacheKeyInterceptor keyInterceptor);
    protected abstract void storeKey(Object initialKey, Object key, Integer timeToLive, Integer unusedTimeToLive);
    protected abstract void storeDiagnosticKey(Object diagnosticKey, Object key);
    protected abstract void storeShadowKey(Object initialKey, Object key, Object newKey);

    /**
     * Cancels only while the data is waiting for or fetching results, then deletes it by id; a
     * missing entry or any other state is left alone. cancel() itself runs outside the cache lock.
     */
    @Override
	public void cancelQuery(String cacheId) {
		CachedData ds = getDataSet(cacheId);
		if (ds != null) {
			switch(ds.getState()) {
			case FetchingResults:
			case WaitingForResults:
				ds.cancel();
				deleteDataSet(cacheId);
				break;
			default:
			}
		}
	}
    
    /**
     * Like the id version, but it also removes the key's entry, with force set.
     */
    @Override
    public void cancelQuery(CachedDatasetKey key) {
    	  CachedData ds = getDataSet(key);
  		if (ds != null) {
  			switch(ds.getState()) {
  			case FetchingResults:
  			case WaitingForResults:
  				ds.cancel();
  				deleteDataSet(ds.getId());
  				deleteDataSet(key, true);
  				break;
  			default:
  			}
  		}
    }
    
    /**
     * Each public delete and clear wraps the subclass's do method in the cache lock.
     */
    @Override public void deleteDataSet(String cacheId) {
    	lockCache();
    	try {
    		doDeleteDataSet(cacheId);
    	} finally {
    		unlockCache();
    	}
    }
    
    @Override public void deleteDataSet(CachedDatasetKey key, boolean force) {
    	lockCache();
    	try {
    		doDeleteDataSet(key, force);
    	} finally {
    		unlockCache();
    	}
    }

	@Override
	public void clear() {
    	lockCache();
    	try {
    		doClear();
    	} finally {
    		unlockCache();
    	}
	}
	
	@Override
	public abstract CachedData getDiagnosticCache(Object initialKey) throws DataSetException;

	/**
	 * Saves without an active cache key; getCachedDataSet passes its resolved key to the
	 * three-argument form instead.
	 */
	@Override
	public void saveDiagnosticCache(CachedData base, Object initialKey) throws DataSetException {
		saveDiagnosticCache(base, initialKey, null);
		
	}
	
    protected abstract void saveDiagnosticCache(CachedData base, Object initialKey, CachedDatasetKey activeCacheKey) throws DataSetException;
    
    @Override
    public abstract void clearDiagnosticCache(List keys);
	
    /**
     * Called by the public wrappers with the cache lock already held.
     */
    protected abstract void doDeleteDataSet(String cacheId);
    protected abstract void doDeleteDataSet(CachedDatasetKey key, boolean force);
	public abstract void doClear();

	public CacheKeyInterceptor getKeyInterceptor() {
		return keyInterceptor;
	}

	public void setKeyInterceptor(CacheKeyInterceptor keyInterceptor) {
		this.keyInterceptor = keyInterceptor;
	}

	public int getDefaultTimeoutMinutes() {
		return defaultTimeoutMinutes;
	}

	public void setDefaultTimeoutMinutes(int defaultTimeoutMinutes) {
		this.defaultTimeoutMinutes = defaultTimeoutMinutes;
	}

	public int getDefaultUnusedTimeoutMinutes() {
		return defaultUnusedTimeoutMinutes;
	}

	public void setDefaultUnusedTimeoutMinutes(int defaultUnusedTimeoutMinutes) {
		this.defaultUnusedTimeoutMinutes = defaultUnusedTimeoutMinutes;
	}

	public CacheCleaner getCleaner() {
		return cleaner;
	}

	public void setCleaner(CacheCleaner cleaner) {
		this.cleaner = cleaner;
	}

	public int getCleanerInterval() {
		return cleanerInterval;
	}

	public void setCleanerInterval(int cleanerInterval) {
		this.cleanerInterval = cleanerInterval;
	}



	@Override
	public WorkingDataSetFactory getWorkingDataSetFactory() {
		return workingDataSetFactory;
	}

	public void setWorkingDataSetFactory(WorkingDataSetFactory wdsFactory) {
		this.workingDataSetFactory = wdsFactory;
	}

	public DataColumnFactory getColumnFactory() {
		return columnFactory;
	}

	public void setColumnFactory(DataColumnFactory columnFactory) {
		this.columnFactory = columnFactory;
	}

	
}
