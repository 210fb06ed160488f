package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.util.Map;

import javax.sql.DataSource;

/** Stand-in for the host server's JdbcDataSourceService (the server is not part of this program): only the members this code calls. */
public class JdbcDataSourceService implements ReportDataSourceService {

	private final DataSource dataSource;

	public JdbcDataSourceService(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/** Connections are closed by those who open them from getDataSource(). */
	public void closeConnection() {
	}

	/** A JDBC data source gives reports no parameter values here. */
	public void setReportParameterValues(Map parameterValues) {
	}
}
