package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.ColumnInfo;

import java.util.List;

/**
 * The FlatDataSetIterator is iterator interface for iterating over a data set
 * in a flat way.
 */
public interface FlatDataSetIterator {

    /**
     * Cursor style: call next before reading values, and read them only while it returns true.
     */
    boolean next() throws DataSetException;
    
    Object getObject(String columnName) throws DataSetException;

    Object getObject(int columnIndex) throws DataSetException;

    List<ColumnInfo> getColumnInfoList();

    ColumnInfo getColumnInfo(String column);

    ColumnInfo getColumnInfo(int columnIndex);

    int getColumnIndex(String column);

    void close();

    void cancel();
    
    /**
     * Moves the cursor back so the same rows can be read again.
     */
    void rewind();
    
    void setCacheable(boolean cached);

}
