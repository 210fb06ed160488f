package com.brirenex.jasperserver.api.metadata.jasperreports.service;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

/** Stand-in for the host server's ReportDataSourceServiceFactory (the server is not part of this program): only the members this code calls. */
public interface ReportDataSourceServiceFactory {
    ReportDataSourceService createService(ReportDataSource reportDataSource);
}
