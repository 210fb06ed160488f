/*
 * Turns a key into named values; the base cache passes it to key creation and TTL-checked key
 * lookup.
 */
package com.brirenex.commons.datarator;

import java.util.Map;

public interface CacheKeyInterceptor {
    public Map<String,Object> getCacheKeyCalled(Object key);
}
