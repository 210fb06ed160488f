package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

/** Stand-in for the host server's CustomReportDataSource (the server is not part of this program): only the members this code calls. */
public interface CustomReportDataSource extends ReportDataSource {
	String getDataSourceName();
}
