/*
 * Receives a cache as a raw Map; the base cache holds one beside a cleaner interval.
 */
package com.brirenex.commons.datarator;

import java.util.Map;

public interface CacheCleaner {
	void cleanCache(Map cache);
}
