/*
 * Presents a JasperReports dataset as a datarator DataSet. The constructor records the query text
 * and language and registers a column for each field that has no adhoc.expression property. The
 * data source is opened lazily on the first row or value request. It comes from the
 * REPORT_DATA_SOURCE parameter when there is no query, or from a query executer otherwise. Only
 * one iterator can ever be obtained, and the cache key combines the inherited key with the
 * parameters and query language.
 */
package com.brirenex.commons.datarator.jr;

import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.datarator.AbstractDataSetIterator;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

/**
 * adapt JR datasets to datarator ones
 *
 */
public class JRDataSourceAdapter extends AbstractDataSet {

	public static final String PROP_EXPRESSION = "adhoc.expression";
	
	private JRDataSource ds;
	private JRDataset jrds;
	/**
	 * Set only when a query is run. close() and cancel() act on it and do nothing otherwise.
	 */
	private JRQueryExecuter qe;
	private String queryText;
	private String queryLanguage;
	private JRField[] fields;

	private Map params;

	/**
	 * Guards getIterator(): the underlying JRDataSource is consumed once, so a second pass is
	 * refused.
	 */
	private boolean iterated = false;
	
	private QueryInterceptor queryInterceptor;
	
	public JRDataSourceAdapter(JRDataset jrds, Map params, QueryInterceptor queryInterceptor){
		this.jrds = jrds;
		JRQuery q = jrds.getQuery();
		if(q != null){
			queryText = q.getText();
			queryLanguage = q.getLanguage();
		}
		this.params = params;
		
		this.queryInterceptor = queryInterceptor;
		
		initFields(jrds.getFields());
	}
	
	private void initFields(JRField[] fields){
		this.fields = fields;
		for(int i = 0; i < fields.length; ++i){
			JRPropertiesMap props = fields[i].getPropertiesMap();
			// Expression fields stay in the fields array but get no column, so a name lookup for
			// them fails in getObject(String).
			if(props != null && props.getProperty(PROP_EXPRESSION) != null){
				// we don't provide columnInfo for fields with PROP_EXPRESSION
				continue;
			}

			addColumnInfo(fields[i].getName(), fields[i].getValueClassName());
		}
	}

	private JRDataSource getJRDataSource() throws JRException{
		// Opened once and cached. The interceptor's beforeQuery() runs only on the query path,
		// just before the executer is created.
		if(ds == null){
			if(queryText == null){
				ds = (JRDataSource)params.get(JRParameter.REPORT_DATA_SOURCE);
			} else {
				if(queryInterceptor != null){
					queryInterceptor.beforeQuery();
				}
				qe = JRDataSourceFactory.createJRQueryExecuter(jrds, params);
				ds = qe.createDatasource();
			}
		}
		return ds;
	}
	
	/**
	 * Linear search by exact name; returns -1 when absent, which getJRField() rejects.
	 */
	private int getFieldIndex(String name) {
		for(int i = 0; i < fields.length; ++i){
			if(fields[i].getName().equals(name)){
				return i;
			}
		}
		return -1;
	}

	private JRField getJRField(int index) {
		if(index < 0 || index >= fields.length){
			throw new IllegalArgumentException("field index " + index + " is out of bounds (there are " + fields.length + " fields)");
		}
		return fields[index];
	}

	@Override
	public DataSetIterator getIterator(){
		if(iterated){
			throw new IllegalStateException("getIterator() has already been called once");
		}
		iterated = true;
		return new JRDataSetIterator();
	}
	
	private class JRDataSetIterator extends AbstractDataSetIterator {

		private int rows;

		@Override
		protected DataSet getDataSet(){
			return JRDataSourceAdapter.this;
		}

		@Override
		public boolean next() throws DataSetException {
			try {
				// The counter is raised before reading, so at most getMaxRows() rows are read.
				// With a limit of 2, calls return the source's answer twice, then false without
				// touching the source.
				if(rows >= JRDataSourceAdapter.this.getMaxRows()){
					return false;
				}
				++rows;
				return getJRDataSource().next();
			} catch(JRException e){
				throw new DataSetException("Exception calling JRDataSource.next()", e);
			}
		}
		
		@Override
		public Object getObject(String name) throws DataSetException {
			// A name that is not a registered column maps to -1, so getJRField() throws
			// IllegalArgumentException instead of reading the source.
			int index = getColumnIndex(name) < 0 ? -1 : getFieldIndex(name);
			try {
				return getJRDataSource().getFieldValue(getJRField(index));
			} catch(JRException e){
				throw new DataSetException("Exception calling JRDataSource.getFieldValue()", e);
			}
		}

		@Override
		public Object getObject(int index) throws DataSetException {
			try {
				return getJRDataSource().getFieldValue(getJRField(index));
			} catch(JRException e){
				throw new DataSetException("Exception calling JRDataSource.getFieldValue()", e);
			}
		}
		
		@Override
		public void close(){
			if(qe != null){
				qe.close();
			}
		}
		
		@Override
		public void cancel(){
			if(qe != null){
				try {
					qe.cancelQuery();
				} catch(JRException e){
					// cancellation failures are ignored
				}
			}
		}
	}

	/**
	 * uses only state known at construct time
	 */
	@Override
	public String getDatasetKey() {
		// Without a query the key is the empty string.
		return queryText == null ? "" : queryText;
	}
	
	@Override
	public Object getCacheKey() {
		// Built once and then reused. The superclass call fills the inherited cacheKey, and a copy
		// of the parameter map is stored so later changes to the caller's map do not alter the
		// key.
		if(cacheKey == null){
			super.getCacheKey();
			cacheKey.put("params", new HashMap<String,Object>(params));
			if(queryLanguage != null){
				cacheKey.put("queryLanguage", queryLanguage);
			}
		}
		return cacheKey;
	}
}
