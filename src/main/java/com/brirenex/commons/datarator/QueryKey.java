/*
 * Value key pairing a column query with the original query's cache id; the constructor turns null
 * into an empty string, so a null part and an empty part make equal keys.
 */
package com.brirenex.commons.datarator;

import java.io.Serializable;

/**
* Key combining a column query with the cache id of the original query.
*/
public class QueryKey implements Serializable {
	String columnQuery;
	String originalQueryCacheID;
	
	public QueryKey(String columnQuery, String originalQueryCacheID) {
		this.columnQuery = (columnQuery != null)? columnQuery : "";
		this.originalQueryCacheID = (originalQueryCacheID != null)? originalQueryCacheID : "";
	}
	
	/**
	 * Counts only the column query, not the cache id.
	 */
	public int length(){
		return this.columnQuery.length();
	}
	
	public String getQueryString(){
		// Cache id comes first, then a pipe; e.g. ("q", "c1") gives "c1|q".
		return this.originalQueryCacheID + "|" + this.columnQuery;
	}

	@Override
	public int hashCode() {
		int result = columnQuery.hashCode();
		result = 31 * result + originalQueryCacheID.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object o){
		if( !(o instanceof QueryKey) ) return false;
		QueryKey q = (QueryKey) o;
        if(!columnQuery.equals(q.columnQuery)){
            return false;
        }
        if(!q.originalQueryCacheID.equals(originalQueryCacheID)){
            return false;
        }
		return true;
	}
}
