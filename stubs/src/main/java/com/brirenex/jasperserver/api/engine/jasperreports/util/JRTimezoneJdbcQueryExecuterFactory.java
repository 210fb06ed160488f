package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.sql.Connection;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.AbstractQueryExecuterFactory;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

/** Stand-in for the host server's JRTimezoneJdbcQueryExecuterFactory (the server is not part of this
 * program): makes executers that run the dataset's SQL over the REPORT_CONNECTION parameter. */
public class JRTimezoneJdbcQueryExecuterFactory extends AbstractQueryExecuterFactory {

	public Object[] getBuiltinParameters() {
		return new Object[] {JRParameter.REPORT_CONNECTION, Connection.class};
	}

	public JRQueryExecuter createQueryExecuter(JasperReportsContext jasperReportsContext, JRDataset dataset,
			Map parameters) throws JRException {
		return new JRTimezoneJdbcQueryExecuter(jasperReportsContext, dataset, parameters);
	}

	public boolean supportsQueryParameterType(String className) {
		return true;
	}
}
