/*
 * Presents a base working data set plus joined ones as one data set whose row count is the base's
 * full row count. Each joined set is linked by a ColumnMapper from a base column to one of its own
 * columns. Reading a cell first translates the row through getRowIndex; for a non-base set the
 * mapper then turns the base row into a row of that set, and a result of -1 gives null. Columns
 * are listed in the order their data sets were added, under qualified names.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a WorkingDataSet that joins data sets to a base data set,
 * mapping rows of the base data set to rows of each joined data set through a column mapping.
 *
 */
public class JoinedDataSet extends WorkingDataSet {
	private Map dataSetMap;
	private String baseDataSetName;
	private Map columnMappers;
	private List columns;
	
	public JoinedDataSet(WorkingDataSet base, String name) {
		dataSetMap = new LinkedHashMap();
		columnMappers = new HashMap();
		this.baseDataSetName = name;
		setColumnFactory(base.getColumnFactory());
		columns = new ArrayList();
		try {
			// The base is added with no mapping columns, so it gets no mapper; the only failure, a
			// duplicate name, cannot occur in the fresh map.
			addDataSet(base, name, null, null);
		} catch(DataSetException e) {
			throw new IllegalStateException("unexpected exception in constructor", e);
		}
	}
	
	public void addDataSet(WorkingDataSet dataset, String dataSetName, String fromColumnName, String toColumnName) throws DataSetException {
		if(dataSetMap.containsKey(dataSetName)) {
			throw new DataSetException("join data set already contains data set named " + dataSetName);
		}
		dataSetMap.put(dataSetName, dataset);
		ColumnMapper mapper = null;
		// A mapper is built only when both names are given, and its source column is always taken
		// from the base data set.
		if(fromColumnName != null && toColumnName != null) {
			DataColumn fromColumn = getDataSet(baseDataSetName).getColumn(fromColumnName);
			DataColumn toColumn = dataset.getColumn(toColumnName); 
			mapper = new ColumnMapper(fromColumn, toColumn);
			columnMappers.put(dataSetName, mapper);
		}
		for(int c = 0; c < dataset.getColumnInfoList().size(); c++) {
			ColumnInfo colInfo = dataset.getColumnInfoList().get(c);
			addColumnInfo(new JoinColumnInfo(this, dataSetName, colInfo), dataset.getColumn(c));
			DataColumn col = dataset.getColumn(c);
			if(mapper != null) {
				// Wrapping makes direct column access go through the same base-to-joined row
				// mapping that getObject uses.
				col = new MappedCategorizedColumn(col, mapper, dataset.getColumnFactory());
			}
			columns.add(col);
		}
	}
	
	private WorkingDataSet getDataSet(String name) {
		return (WorkingDataSet) dataSetMap.get(name);
	}

	public DataColumn getColumn(int i) {
		return (DataColumn) columns.get(i);
	}
	
	public Object getObject(int row, int column) {
		JoinColumnInfo ci = (JoinColumnInfo) getColumnInfo(column);
		return getObject(row, ci);
	}

	private Object getObject(int row, JoinColumnInfo ci) {
		row = getRowIndex(row);
		WorkingDataSet ds = getDataSet(ci.getDataSetName());
		if(ci.getDataSetName().equals(baseDataSetName)) {
			return ds.getColumn(ci.getColumnName()).get(row);
		} else {
			ColumnMapper mapper = (ColumnMapper) columnMappers.get(ci.getDataSetName());
			// For example, if base row 5 maps to joined row 2, the value comes from row 2 of the
			// joined column.
			int toRow = mapper.map(row);
			if(toRow == -1) {
				return null;
			} else {
				return ds.getColumn(ci.getColumnName()).get(toRow);
			}
		}
	}

	public Object getObject(int row, String column) {
		JoinColumnInfo ci = (JoinColumnInfo) getColumnInfo(column);
		return getObject(row, ci);
	}
	
	public int getRowCount() {
		return getDataSet(baseDataSetName).getFullRowCount();
	}
	
	public int getFullRowCount() {
		return getRowCount();
	}
}
