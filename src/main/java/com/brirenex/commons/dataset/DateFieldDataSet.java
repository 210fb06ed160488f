package com.brirenex.commons.dataset;

import com.brirenex.commons.query.AxisName;

/**
 * An additional interface that a DataSet may implement to support discovering
 * a dataset's date axis.
 */
public interface DateFieldDataSet {
    /**
     * RandomAccessDataSet extends this, so every random-access data set must answer these.
     */
    public String findDateField();
    public AxisName getDateFieldAxis();
}
