/*
 * Exposes nested source connectors and the data sets it holds, keyed by string.
 */
package com.brirenex.commons.query;

import com.brirenex.commons.dataset.DataSet;

import java.util.List;
import java.util.Map;

public interface DataConnector {
	
	List<DataConnector> getSources();
	Map<String, DataSet> getDataSets();
	
}
