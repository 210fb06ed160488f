package com.brirenex.commons.datarator;

import java.io.Serializable;

/**
 * Serializable record for one cache entry, with flags for whether the data had to be staged into
 * the cache and whether its query is still active.
 */
public class StageInfo implements Serializable
{	
	private int cacheId;
	
	private boolean staged;	// true if you had to "download" to the cache
	
	
	private boolean active;	// false if the query has been cancelled.
	
	public StageInfo(int cacheId, boolean staged, boolean active)
	{
		this.cacheId=cacheId;
		this.staged=staged;
		this.active=active;
	}
	
	public int getCacheId() {
		return cacheId;
	}
	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isStaged() {
		return staged;
	}

	public void setStaged(boolean staged) {
		this.staged = staged;
	}

	
}
