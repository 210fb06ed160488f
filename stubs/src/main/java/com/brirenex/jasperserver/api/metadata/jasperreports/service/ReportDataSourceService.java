package com.brirenex.jasperserver.api.metadata.jasperreports.service;

/**
 * Stand-in for the host server's ReportDataSourceService (the server is not part of this program): only the members this code calls.
 */
public interface ReportDataSourceService {

	void closeConnection();

	/** Puts the values the data source gives reports into the parameter map. */
	void setReportParameterValues(java.util.Map parameterValues);
}
