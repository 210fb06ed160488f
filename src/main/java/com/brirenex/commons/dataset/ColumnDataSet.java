/*
 * A random-access data set that also exposes whole columns, by position or by name.
 */
package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.DataColumn;

public interface ColumnDataSet extends RandomAccessDataSet {
    DataColumn getColumn(int idx);

    DataColumn getColumn(String name);
}
