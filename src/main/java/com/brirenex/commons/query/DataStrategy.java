/*
 * Executes queries on a data connector; the query's static type picks the overload, and so the
 * flat, multi-level or multi-axis iterator returned.
 */
package com.brirenex.commons.query;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.FlatDataSetIterator;
import com.brirenex.commons.dataset.MultiAxisIterator;

public interface DataStrategy {
	FlatDataSetIterator executeQuery(DataConnector dc, FlatQuery query);
	DataSetIterator executeQuery(DataConnector dc, MultiLevelQuery query);
	MultiAxisIterator executeQuery(DataConnector dc, MultiAxisQuery query);
}
