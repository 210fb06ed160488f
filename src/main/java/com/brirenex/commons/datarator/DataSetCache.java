package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.query.Query;

import java.util.Collection;
import java.util.List;

/**
 * Holds cached data sets addressed by String cache id or by their key. It hands out working data
 * sets built from a CacheableDataSet state, optionally with a listener, an initial key and the
 * query being executed, and keeps diagnostic snapshots.
 */
public interface DataSetCache {

  WorkingDataSet getWorkingDataSet(CacheableDataSet state)
	throws DataSetException;

  WorkingDataSet getWorkingDataSet(CacheableDataSet state, Query execQuery)
	throws DataSetException;

  WorkingDataSet getWorkingDataSet(CacheableDataSet state, CachedData.StateListener listener, Object initialKey, Query execQuery)
	throws DataSetException;

  CachedData getCachedDataSet(CacheableDataSet state, CachedData.StateListener listener, Object initialKey)
      throws DataSetException;

  Collection getDataSets();

  CachedData getDataSet(String id);

  CachedData getDataSet(CachedDatasetKey key);

  void cancelQuery(String id);

  void cancelQuery(CachedDatasetKey key);

  void deleteDataSet(String id);

  void deleteDataSet(CachedDatasetKey key, boolean force);

  void clear();

  CachedData getDiagnosticCache(Object initialKey) throws DataSetException;

  void saveDiagnosticCache(CachedData base, Object initialKey) throws DataSetException;

  void clearDiagnosticCache(List keys);

  WorkingDataSetFactory getWorkingDataSetFactory();
}
