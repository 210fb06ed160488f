/*
 * Holds one sort key for a data set: a column name and a direction, ascending by default, plus a
 * link to the owning data set. EasyXML maps the name and direction to XML attributes and the data
 * set to the enclosing parent element. Equality and hashing use only the name and direction, so
 * the parent link never affects comparisons.
 */
package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;

public class SortColumn implements Serializable {
	
	private static final long serialVersionUID = 7136634095035496244L;

	protected String columnName;
	protected boolean ascending=true;
	protected DataSet dataSet;
	
	public SortColumn() {
	}
	
	public SortColumn(String columnName,boolean ascending) {
		setColumnName(columnName);
		setAscending(ascending);
	}

	@EasyXML.MapTo(EasyXML.Mapping.Attribute)
	@EasyXML.DefaultValue("true")
	public boolean isAscending() {
		return ascending;
	}
	
	@EasyXML.MapTo(EasyXML.Mapping.Attribute)
	public String getColumnName() {
		return columnName;
	}
	
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	@EasyXML.MapTo(EasyXML.Mapping.Parent)
	public DataSet getDataSet() {
		return dataSet;
	}
	
	public void setDataSet(DataSet dataSet) {
		this.dataSet = dataSet;
	}
	
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}
	
	public boolean equals(Object o) {
		SortColumn sc = (SortColumn) o;
		return AbstractDataSet.equalsWithNull(columnName,sc.columnName) && ascending == sc.ascending;
	}
	
	public int hashCode() {
		// Combines the name hash, or 0 for a null name, with the direction: the name hash is
		// multiplied by 31, and 1 is added when ascending.
		return (columnName == null ? 0 : columnName.hashCode()) * 31 + (ascending ? 1 : 0);
	}
	

}
