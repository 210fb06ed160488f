/*
 * Describes a cached, fetchable data set with a lifecycle state, usage and timing counters, and a
 * link to its cache key. The base cache creates one through createData, sets its stage and key,
 * stores it, then calls fetchData; cancelQuery acts only in WaitingForResults or FetchingResults.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.MetaElement;

import java.io.Serializable;
import java.util.Set;

public interface CachedData extends MetaElement, CacheableDataSet, com.brirenex.commons.dataset.ColumnDataSet, Serializable
{
    /**
     * Shadow marks data created under a derived inactive key during a prefetch switch; Active
     * marks the entry under the resolved key.
     */
    public enum DataStage { Active, Shadow};
    
    public enum State { New, WaitingForResults, FetchingResults, Complete, Canceled, Error, Expired };
    /**
     * Gets the new state, the one just entered. The base cache adds listeners before the data is stored.
     */
    public interface StateListener { public boolean stateChanged(CachedData cds, State newState); }
    
    /**
     * On a QueryExecutionTimeoutException from here, the base cache deletes the entry and
     * rethrows.
     */
    public void fetchData() throws DataSetException;
    public State getState();
    public void cancel();
    public boolean isComplete();
    public boolean isDone();
    public boolean isExpired();
    public void setTimesUsed(long timesUsed);
    public long getLastUsedTime();
    public void setLastUsedTime(long lastUsedTime);
    public long getCreatedTime();
    public void touch();
    public void invalidate();
    public long getFetchTime();
    public long getTimesUsed();
    public long getQueryTime();
    public void setCacheKey(Object cacheKey);
    public void setDataStage(DataStage dataStage);
    public void addListener(StateListener listener);
    public long getBytesUsed();
    public Throwable getThrowable();
    public Set<String> getColumnNames();
}
