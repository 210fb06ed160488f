/*
 * The ThreadLocal gives each thread its own HashMap, so threads never see each other's entries.
 * Expiry is checked lazily: a stale entry is removed only when get reads its key. Subclasses can
 * change the expiry rule by overriding getCacheValueWrapper to return a different
 * CacheValueWrapper.
 */
package com.brirenex.commons.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A per-thread cache. Use get and put to manipulate the map; an entry
 * expires once the day or the current locale differs from the one
 * at the time it was stored.
 */
public class DayCache {
	
	private ThreadLocal<Map<String,CacheValueWrapper>> cacheMap = 
        new ThreadLocal<Map<String,CacheValueWrapper>>() {
            protected Map<String,CacheValueWrapper> initialValue() {
                return new HashMap<String,CacheValueWrapper>();
        }
    };
	
	
	public DayCache(){
	}
	
	public Object get(String key){
		// Evicting before the lookup makes an expired value return null, just like a missing key.
		evictIfExpired(key);
		CacheValueWrapper cacheValueWrapper = cacheMap.get().get(key);
		return cacheValueWrapper != null ? cacheValueWrapper.getValue() : null;
	}
	
	public void put(String key, Object value){
		// put replaces any existing entry and stamps the new wrapper with today's date and the
		// current locale.
		cacheMap.get().put(key, getCacheValueWrapper(value));
	}

	protected CacheValueWrapper getCacheValueWrapper(Object value){
		return new SimpleCacheValueWrapper(value);
	}

	private void evictIfExpired(String key){
		CacheValueWrapper cacheValueWrapper = cacheMap.get().get(key);
		if (cacheValueWrapper != null && cacheValueWrapper.isValueExpired()){
			cacheMap.get().remove(key);
		}
	}

	public interface CacheValueWrapper {

		Object getValue();

		boolean isValueExpired();

	}

	public static class SimpleCacheValueWrapper implements CacheValueWrapper {

		private Object value;
		/**
		 * Both stamps are taken at construction: the start of today in the default time zone, and
		 * the locale from Spring's LocaleContextHolder.
		 */
		protected DateMidnight creationTime = new DateMidnight();
		protected Locale locale = LocaleContextHolder.getLocale();

		SimpleCacheValueWrapper(Object value){
			this.value = value;
		}

		@Override
		public Object getValue() {
			return value;
		}

		@Override
		public boolean isValueExpired() {
			// For example, a value stored at 23:59 no longer equals the next midnight a minute
			// later, so it counts as expired.
			return !new DateMidnight().equals(creationTime)
					|| !LocaleContextHolder.getLocale().equals(locale);
		}

	}

}
