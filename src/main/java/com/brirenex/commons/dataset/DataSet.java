package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.formula.Field;

import java.util.List;

/**
 * A DataSet is a logical grouping of data consisting of columns and
 * rows.
 * 
 */
public interface DataSet extends Table {

	/**
	 * Column metadata is reachable by position or by name. getColumnIndex and hasColumn connect a
	 * name to its position.
	 */
	ColumnInfo getColumnInfo(int columnIndex);

	ColumnInfo getColumnInfo(String column);

	void addColumnInfo(ColumnInfo columnInfo);

    boolean hasColumn(String column);

    List<ColumnInfo> getColumnInfoList(); 
    
    List<ColumnInfo> getResultSetColumnList(); 

    int getColumnCount();

    int getColumnIndex(String column);
    
    DataSetIterator getIterator();
    
    void setMaxRows(int maxRows);

    int getMaxRows();

    List<ColumnInfo> getColumnListFromElements();
    
    void setBaseFieldList(List<Field> baseFieldList);

	/**
	 * Gets whether or not the data set has rows
	 * 
	 * @return boolean value indicating whether or not the data set has rows
	 */
	boolean hasRows() throws DataSetException;
}
