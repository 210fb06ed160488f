/*
 * Plugs the controlled executer into JasperReports query execution. Each executer it creates reads
 * its limits from the parameters under the two key names defined here.
 */
package com.brirenex.commons.util;

import com.brirenex.jasperserver.api.engine.jasperreports.util.JRTimezoneJdbcQueryExecuterFactory;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

/**
 * Creates query executers that enforce a query time limit and a maximum
 * number of result rows.
 */
public class JSControlledJdbcQueryExecuterFactory extends
		JRTimezoneJdbcQueryExecuterFactory {

	/**
	 * The executer looks these names up in the params map, then in the nested report parameters
	 * map. The time is in seconds, and a row value of 0 or below means no cap.
	 */
	public static final String MAX_QUERY_EXECUTION_TIME_SEC = "maxQueryExecutionTimeSec";
	public static final String MAX_RESULT_SET_ROWS = "maxResultSetRows";

	public JRQueryExecuter createQueryExecuter(JasperReportsContext jasperReportsContext,
											   JRDataset dataset,
                                               Map parameters) throws JRException
	{
		return new JSControlledJdbcQueryExecuter(jasperReportsContext, dataset, parameters);
	}	

}
