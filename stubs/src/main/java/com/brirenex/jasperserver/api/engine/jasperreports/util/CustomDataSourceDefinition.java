package com.brirenex.jasperserver.api.engine.jasperreports.util;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

/** Stand-in for the host server's CustomDataSourceDefinition (the server is not part of this program): only the members this code calls. */
public interface CustomDataSourceDefinition {
    ReportDataSourceService createService(CustomReportDataSource dataSource);
}
