package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.util.Map;
import java.util.Set;

/** Stand-in for the host server's VirtualReportDataSource (the server is not part of this program): only the members this code calls. */
public interface VirtualReportDataSource extends ReportDataSource {

	void setSchemas(Set<String> schemas);

	/** The sub data sources by id. */
	Map<String, ResourceReference> getDataSourceUriMap();
}
