/*
 * Supplies data sets: a default one, a map keyed by string, or one built for the given input
 * control selections.
 */
package com.brirenex.commons.dataset;

import java.util.Map;

public interface DataSetService {
    public DataSet getDataSet();
    public Map<String, DataSet> getDataSetMap();
    public DataSet getDataSet(Map<String, Object> inputControlSelections);
}
