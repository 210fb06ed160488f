/*
 * Runs the dataset's SQL on the REPORT_CONNECTION parameter, binding each $P{} as a positional ?
 * in collected order and reading columns by field name; this stub shifts no date or time values by
 * a report time zone, unlike the server's executer.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;

/** Stand-in for the host server's JRTimezoneJdbcQueryExecuter (the server is not part of this program):
 * runs the dataset's SQL on the REPORT_CONNECTION parameter, $P{} values bound as statement
 * parameters, and reads the rows by field name. */
public class JRTimezoneJdbcQueryExecuter extends JRAbstractQueryExecuter {

	private PreparedStatement statement;
	private ResultSet resultSet;

	public JRTimezoneJdbcQueryExecuter(JasperReportsContext jasperReportsContext, JRDataset dataset, Map parameters) {
		super(jasperReportsContext, dataset, parameters);
		parseQuery();
	}

	@Override
	protected String getParameterReplacement(String parameterName) {
		return "?";
	}

	public JRDataSource createDatasource() throws JRException {
		Connection connection = (Connection) getParameterValue(JRParameter.REPORT_CONNECTION);
		if (connection == null) {
			throw new JRException("No connection given for the SQL query");
		}
		try {
			statement = connection.prepareStatement(getQueryString());
			List<String> names = getCollectedParameterNames();
			for (int i = 0; i < names.size(); i++) {
				statement.setObject(i + 1, getParameterValue(names.get(i)));
			}
			resultSet = statement.executeQuery();
		} catch (SQLException e) {
			throw new JRException("Error executing SQL statement: " + getQueryString(), e);
		}
		final ResultSet rs = resultSet;
		return new JRDataSource() {
			public boolean next() throws JRException {
				try {
					return rs.next();
				} catch (SQLException e) {
					throw new JRException(e);
				}
			}

			public Object getFieldValue(JRField field) throws JRException {
				try {
					return rs.getObject(field.getName(), field.getValueClass());
				} catch (SQLException e) {
					throw new JRException("Unable to get value for field '" + field.getName() + "'", e);
				}
			}
		};
	}

	public boolean cancelQuery() throws JRException {
		if (statement == null) {
			return false;
		}
		try {
			statement.cancel();
			return true;
		} catch (SQLException e) {
			throw new JRException("Error cancelling SQL statement", e);
		}
	}

	public void close() {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			// closing errors are ignored
		}
	}
}
