package net.sf.jasperreports.engine.query;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReportsContext;

/** Stand-in for the report engine's QueryExecuterFactory (the report engine is not part of this program): only the members this code calls. */
public interface QueryExecuterFactory {

	/** Name / class pairs of the parameters the language provides. */
	Object[] getBuiltinParameters();

	JRQueryExecuter createQueryExecuter(JasperReportsContext jasperReportsContext, JRDataset dataset,
			Map parameters) throws JRException;

	boolean supportsQueryParameterType(String className);
}
