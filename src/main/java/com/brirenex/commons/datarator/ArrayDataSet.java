/*
 * Column data set whose writes can pass through an optional converter, keyed by the target
 * column's declared type, before being stored by the parent. setRowData fills rows from a
 * two-dimensional array through the same converting path, so bulk and single writes store
 * identical values.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;

public class ArrayDataSet extends ColumnDataSetImpl
{
    
    private static final long serialVersionUID = 1706134977190763598L;
    
    /**
     * Receives the column's type name and the raw value, and returns whatever should actually be
     * stored.
     */
    public static interface DataConverter {
        Object convertValue(String toType, Object value);
    }
    
    
    /**
     * Null means values are stored exactly as passed in.
     */
    private DataConverter converter;
    
    public ArrayDataSet(DataColumnFactory columnFactory) {
        this(columnFactory, null);
    }
    
    public ArrayDataSet(DataColumnFactory columnFactory, DataConverter converter) {
        super(columnFactory);
        this.converter = converter;
    }


    /**
     * Conversion happens before the parent sees the value, so the parent only ever stores
     * converted values.
     */
    public void setObject(int row, int column, Object value) throws DataSetException
    {
        value = convertColumnValue(column, value);
        super.setObject(row, column, value);
    }
    
    
    
    private Object convertColumnValue(int column, Object value) {
        String toType = getColumnInfo(column).getType();
        if (converter != null) {
            return converter.convertValue(toType, value);
        }
        return value;
    }


    /**
     * Row and column indices come from array positions, so ragged rows simply leave later columns
     * unset for shorter rows.
     */
    public void setRowData(Object[][] data) {
        int rowNum = 0;
        for(Object[] row : data) {
            int colNum = 0;
            for(Object value : row) {
                try {
                    setObject(rowNum, colNum, value);
                    colNum++;
                } catch (Exception e) {
                    // colNum is incremented only after a successful set, so the message names the
                    // column that rejected the value.
                    throw new IllegalArgumentException("error adding value '"+value+"' of type "+(value == null ? "null" : value.getClass().getName())+" at row "+rowNum + " to column "+ this.getColumnInfo(colNum), e);
                }
            }
            rowNum++;
        }
    }
    
    
}
