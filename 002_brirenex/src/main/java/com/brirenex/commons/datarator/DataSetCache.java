package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dataset.DataSetException;

import java.util.Collection;

/**
 * Holds cached data sets addressed by int id. It hands out working data sets built from a
 * CacheableDataSet state, optionally with a listener.
 */
public interface DataSetCache {

  WorkingDataSet getWorkingDataSet(CacheableDataSet state)
	throws DataSetException;

  WorkingDataSet getWorkingDataSet(CacheableDataSet state, CachedData.StateListener listener)
	throws DataSetException;

  CachedData getCachedDataSet(CacheableDataSet state, CachedData.StateListener listener)
      throws DataSetException;

  Collection getDataSets();

  CachedData getDataSet(int id);

  void cancelQuery(int id);

  void deleteDataSet(int id);

  void clear();

  WorkingDataSetFactory getWorkingDataSetFactory();
}
