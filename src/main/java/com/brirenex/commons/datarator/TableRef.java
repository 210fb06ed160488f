/*
 * Holds a table id, an alias and an include flag, with getters marked for mapping to XML
 * attributes and an alias that falls back to the id.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;

public class TableRef implements Serializable 
{
	private String tableId;
	private String tableAlias;
	private boolean alwaysIncludeTable;
	
	@EasyXML.MapToAttribute
	public String getTableId()
	{
		return tableId;
	}
	public void setTableId(String tableId)
	{
		this.tableId = tableId;
	}
	
	@EasyXML.MapToAttribute
	public String getTableAlias()
	{
		// The fallback is written into the field, so after this first read a later setTableId no
		// longer changes the alias unless setTableAlias is called again.
		if(tableAlias == null)
			tableAlias = getTableId();
		
		return tableAlias;
	}
	public void setTableAlias(String tableAlias)
	{
		this.tableAlias = tableAlias;
	}
	
	@EasyXML.MapToAttribute
	public boolean getAlwaysIncludeTable() {
		return alwaysIncludeTable;
	}
	public void setAlwaysIncludeTable(boolean alwaysIncludeTable) {
		this.alwaysIncludeTable = alwaysIncludeTable;
	}

	@Override
	public String toString() {
		return "<tableRef> tableId='" + getTableId() + "' tableAlias='" + getTableAlias() + "' alwaysIncludeTable='" + alwaysIncludeTable + "' />";
	}
	
}
