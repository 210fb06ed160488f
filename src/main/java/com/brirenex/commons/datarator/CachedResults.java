/*
 * Holds a main cached dataset and a shadow cached dataset, each with its own key, plus a flag
 * telling whether the key should be stored. Every member is a plain getter or setter with no
 * checks, so all fields stay null or false until set.
 */
package com.brirenex.commons.datarator;

public class CachedResults {

	private CachedData cds;

	private CachedData cdsShadow;

	private boolean storeKey;

	private CachedDatasetKey key;

	private CachedDatasetKey shadowKey;

	public CachedData getCdsShadow() {
		return cdsShadow;
	}

	public void setCdsShadow(CachedData cdsShadow) {
		this.cdsShadow = cdsShadow;
	}

	public boolean isStoreKey() {
		return storeKey;
	}

	public void setStoreKey(boolean storeKey) {
		this.storeKey = storeKey;
	}

	public CachedData getCds() {
		return cds;
	}

	public void setCds(CachedData cds) {
		this.cds = cds;
	}

	public CachedDatasetKey getShadowKey() {
		return shadowKey;
	}

	public void setShadowKey(CachedDatasetKey shadowKey) {
		this.shadowKey = shadowKey;
	}

	public CachedDatasetKey getKey() {
		return key;
	}

	public void setKey(CachedDatasetKey key) {
		this.key = key;
	}
}
