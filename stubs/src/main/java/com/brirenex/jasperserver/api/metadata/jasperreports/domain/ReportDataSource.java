package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;

/** Stand-in for the host server's ReportDataSource (the server is not part of this program): only the members this code calls. */
public interface ReportDataSource extends DataSource {
}
