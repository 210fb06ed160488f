package com.brirenex.jasperserver.api.common.util;

import java.util.TimerTask;

import net.sf.ehcache.Ehcache;

/** Stand-in for the host server's EhCacheCleanerRunner (the server is not part of this program):
 * a timer task that evicts the cache's expired elements. */
public class EhCacheCleanerRunner extends TimerTask {

	private final String name;
	private final Ehcache cache;

	public EhCacheCleanerRunner(String name, Ehcache cache) {
		this.name = name;
		this.cache = cache;
	}

	@Override
	public void run() {
		if (cache != null) {
			cache.evictExpiredElements();
		}
	}
}
