/*
 * Wraps the ColumnInfo of a column that belongs to a joined data set and names it by data-set
 * name, ".", then the original column name: "orders" and "id" give "orders.id", and a null
 * data-set name leaves just "id". Type and expression always come from the wrapped info.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;

/**
 * This is for decorating a DataSet attribute with the information about the DataSet across which it is joined
 */
public class JoinColumnInfo extends ColumnInfo {
	public static final String FIELD_NAME_SEPARATOR = ".";
	private String dataSetName;
	private ColumnInfo originalColumnInfo;
	
	public JoinColumnInfo(DataSet dataSet, String dataSetName, ColumnInfo info) {
		super(dataSet);
		this.dataSetName = dataSetName;
		this.originalColumnInfo = info;
		String name = dataSetName == null ? getColumnName() : getDataSetName()
				+ FIELD_NAME_SEPARATOR + getColumnName();
		setName(name);
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof JoinColumnInfo)) {
			return false;
		}
		JoinColumnInfo ci = (JoinColumnInfo) o;
		// Both the wrapped info and the qualified name must match.
		return (originalColumnInfo.equals(ci.originalColumnInfo)
				&& getName().equals(ci.getName()));
	}
	
	@Override
	public String getType() {
		return originalColumnInfo.getType();
	}
	
	@Override
	public String getExpression() {
		return originalColumnInfo.getExpression();
	}

	public String getDataSetName() {
		return dataSetName;
	}

	public String getColumnName()  {
		return originalColumnInfo.getName();
	}
	
	/**
	 * Builds a new wrapper around the same original info, so the name is computed again.
	 */
	public Object clone() {
		return new JoinColumnInfo(getDataSet(), dataSetName, originalColumnInfo);
	}
}
