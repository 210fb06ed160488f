/*
 * Registers the "datarator" query language with JasperReports. It creates a DataratorQueryExecuter
 * for each dataset run, exposes the built-in parameters gathered by JRDataSourceFactory, and
 * accepts every parameter type.
 */
package com.brirenex.commons.datarator.jr;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.AbstractQueryExecuterFactory;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

/**
 * QueryExecuter Factory for datarator query language.
 */
public class DataratorQueryExecuterFactory extends AbstractQueryExecuterFactory implements WrappedJRQueryExecuterFactory {

	public static final String QUERY_LANGUAGE = "datarator";
	/**
	 * The constant's value is a parameter name string.
	 */
	public static final String DATA_SET_CACHE = "dataSetCache";

	@Override
	public JRQueryExecuter createQueryExecuter(
			JasperReportsContext jasperReportsContext, JRDataset dataset,
			final Map params) throws JRException {
		
		return new DataratorQueryExecuter(jasperReportsContext, dataset, params);
	}
	
	/**
	 * built-in parameters available from the engine context
	 */
	@Override
	public Object[] getBuiltinParameters() {
		// The list is shared with JRDataSourceFactory, so both report the same built-in
		// parameters.
		return JRDataSourceFactory.getAllBuiltinParameters();
	}

	/**
	 * allow any parameter type
	 */
	@Override
	public boolean supportsQueryParameterType(String type) {
		// Accepting every type lets any report parameter class be passed to a datarator query.
		return true;
	}

}
