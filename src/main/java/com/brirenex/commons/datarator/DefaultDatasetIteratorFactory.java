package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.RandomAccessDataSet;

/*
* Default implementation of the {@link DatasetIteratorFactory}
* Used to create the {@link DataSetIterator} objects of GroupDataSet and RandomAccessDataSet
*/
public class DefaultDatasetIteratorFactory implements DatasetIteratorFactory
{

	public DefaultDatasetIteratorFactory()
	{

	}

	/**
	 * Each call returns a new iterator instance; nothing is pooled or shared between callers.
	 */
	@Override
	public DataSetIterator createIterator(GroupDataSet groupDataset)
	{
		return new GroupDataSetIterator(groupDataset);
	}

	@Override
	public DataSetIterator createIterator(RandomAccessDataSet rangeDataset)
	{
		return new RandomAccessDataSetIterator(rangeDataset);
	}

}
