package com.brirenex.jasperserver.api.metadata.jasperreports.service;

/**
 * Stand-in for the host server's ReportDataSourceService (the server is not part of this program): only the members this code calls (none yet).
 */
public interface ReportDataSourceService {
}
