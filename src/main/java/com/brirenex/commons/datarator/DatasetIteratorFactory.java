package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.RandomAccessDataSet;

/**
 * Creates the {@link DataSetIterator} objects of GroupDataSet and RandomAccessDataSet
 */
public interface DatasetIteratorFactory {

	DataSetIterator createIterator(GroupDataSet groupDataset);

	DataSetIterator createIterator(RandomAccessDataSet randomAccessDataSet);
}
