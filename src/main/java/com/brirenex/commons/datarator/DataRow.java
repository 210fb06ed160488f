/*
 * Reads column values, by index or by name, from one row of a random-access data set; setRow moves
 * the row so one instance can serve many rows.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.RandomAccessDataSet;

public class DataRow {
  
  RandomAccessDataSet ds;
  int row;
  
  DataRow(RandomAccessDataSet ds) {
    // Starts at row -1 until setRow assigns a row.
    this(ds, -1);
  }
  
  DataRow(RandomAccessDataSet ds, int row) {
    this.ds = ds;
    this.row = row;
  }
  
  public Object get(int i)
    throws DataSetException {
    
    return ds.getObject(row, i);
  }

  public Object get(String colname)
    throws DataSetException {
    
    return ds.getObject(row, colname);
  }
  
  public void setRow(int row) {
    this.row = row;
  }
}
