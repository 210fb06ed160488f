/*
 * Keeps CalcColumnsObject values in an injected Ehcache, keyed by QueryKey, with get, put and
 * single-key remove that go straight to the cache. removeAll evicts every entry whose searchable
 * cacheID attribute matches, using an Ehcache search query. The Ehcache must be set through
 * setAggregateColumnCache before any other call.
 */
package com.brirenex.commons;

import com.brirenex.commons.datarator.AggregateColumnCache;
import com.brirenex.commons.datarator.CalcColumnsObject;
import com.brirenex.commons.datarator.QueryKey;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.search.Query;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AggregateColumnCacheImpl implements AggregateColumnCache{
	private Ehcache aggregateColumnCache;
	private static Logger log =LogManager.getLogger(AggregateColumnCacheImpl.class);
	
	@Override
	public CalcColumnsObject getColumns(QueryKey key) {
		Element e = aggregateColumnCache.get(key);
		// A cache miss returns null rather than throwing, so callers treat null as "not cached".
		return (e!=null)?(CalcColumnsObject)e.getObjectValue():null;
	}

	@Override
	public void putColumns(QueryKey key, CalcColumnsObject cols) {
		if(log.isDebugEnabled()) {
			log.debug("AggregateColumnCacheImpl:  put column [{}]",key.getQueryString());
		}
		// Ehcache put replaces any element already stored under an equal key.
		aggregateColumnCache.put(new Element(key,cols));
	}

	@Override
	public void removeColumns(QueryKey key) {
		aggregateColumnCache.remove(key);
	}
	
	
	public Ehcache getAggregateColumnCache() {
		return aggregateColumnCache;
	}

	public void setAggregateColumnCache(Ehcache aggregateColumnCache) {
		this.aggregateColumnCache = aggregateColumnCache;
	}

	@Override
	public void removeAll(String cacheID) {
		if(log.isDebugEnabled()) {
			log.debug("AggregateColumnCacheImpl:  REMOVE ALL from CACHE ID = {}",cacheID);
		}
		// Needs the cache configuration to declare a searchable attribute named cacheID; only keys
		// are requested because values are not needed to evict.
		Query query = aggregateColumnCache.createQuery().addCriteria(aggregateColumnCache.getSearchAttribute("cacheID").eq(cacheID)).includeKeys().end();
		
		Results results = query.execute();
		// Each matched key is evicted one by one; the QueryKey cast is used only for the debug
		// message.
		for(Result r: results.all()) {
			if(log.isDebugEnabled()) {
				log.debug("AggregateColumnCacheImpl:  REMOVE SPECIFIC KEY FROM CACHE = {}",((QueryKey) r.getKey()).getQueryString());
			}
			aggregateColumnCache.remove(r.getKey());
		}
	}
}
