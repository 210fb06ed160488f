/*
 * Gives random-access datasets iteration and aggregation: getIterator wraps the dataset in a
 * RandomAccessDataSetIterator, and both getAggregateValue overloads build a function from
 * AggregateFactory and run it over a fresh iterator.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.RandomAccessDataSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractRandomAccessDataSet extends AbstractGenericDataSet implements RandomAccessDataSet {
	private static Logger log = LogManager.getLogger(AbstractRandomAccessDataSet.class);

	@Override
	public DataSetIterator getIterator() {
		// Each call returns a new iterator, so callers get independent positions.
		return new RandomAccessDataSetIterator(this);
	}
	@Override
	public Object getAggregateValue(String expr, String type) {
		// aggregates by visiting every row of the iterator
		return AggregateFactory.getFunction(expr, type).getValue(getIterator());

	}
	
	@Override
	public Object getAggregateValue(String expr, String type, String baseFieldName) {
	   return AggregateFactory.getFunction(expr, type).getValue(getIterator());
		}
	
	
	@Override
	public boolean hasRows() throws DataSetException {
		// always assumes there are rows
		return true;
	}
	
}
