package com.brirenex.jasperserver.api.metadata.jasperreports.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

/** Stand-in for the host server's ReportDataSourceImpl (the server is not part of this program): only the members this code calls. */
public abstract class ReportDataSourceImpl extends ResourceImpl implements ReportDataSource {
}
