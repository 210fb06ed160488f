/*
 * Serializable holder that maps string keys to hierarchy-aware data columns and carries a cache
 * ID. It logs at debug level whenever a column is put or the ID is set.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dimengine.HierarchyAwareDataColumn;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CalcColumnsObject implements Serializable {
	Map<String, HierarchyAwareDataColumn> cols = new HashMap<String, HierarchyAwareDataColumn>();
	String cacheID;
	private static Logger log = LogManager.getLogger(CalcColumnsObject.class);

	public CalcColumnsObject() {
	}

	/**
	 * Copies each entry into this object's own map, so later adds or removes on either map leave
	 * the other alone; the column objects themselves are shared.
	 */
	public CalcColumnsObject(Map<String, HierarchyAwareDataColumn> cols) {
		for (String key : cols.keySet()) {
			this.cols.put(key, cols.get(key));
		}
	}
	public Map<String, HierarchyAwareDataColumn> getCols() {
		return cols;
	}
	public HierarchyAwareDataColumn getCol(String key) {
		return cols.get(key);
	}
	public void putCol(String key, HierarchyAwareDataColumn col) {
		cols.put(key, col);
		// col must not be null while debug logging is on, because the log line reads its column
		// key.
		if (log.isDebugEnabled()) log.debug("CalcColumnsObject - putCol: KEY = [{}] COL KEY = [{}] VAL CLASS = [{}]", key, col.getColumnKey(), col.getClass());
	}
	public void removeCol(String key) {
		cols.remove(key);
	}
	public void removeCols() {

		cols.clear();
	}
	public void setCols(Map<String, HierarchyAwareDataColumn> cols) {
		// Unlike the copying constructor, this keeps the caller's map itself, so changes made
		// through either reference show in both.
		this.cols = cols;
	}
	public String getCacheID() {
		return cacheID;
	}
	public void setCacheID(String cacheID) {
		if (log.isDebugEnabled()) log.debug("CalcColumnsObject - SET CACHE ID [{}]", cacheID);
		this.cacheID = cacheID;
	}

}
