package net.sf.jasperreports.engine.query;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

/** Stand-in for the report engine's JRQueryExecuter (the report engine is not part of this program): only the members this code calls. */
public interface JRQueryExecuter {

	JRDataSource createDatasource() throws JRException;

	void close();

	boolean cancelQuery() throws JRException;
}
