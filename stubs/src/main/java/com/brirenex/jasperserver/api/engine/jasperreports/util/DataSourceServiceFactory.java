package com.brirenex.jasperserver.api.engine.jasperreports.util;

import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory;

/** Stand-in for the host server's DataSourceServiceFactory (the server is not part of this program): only the members this code calls. */
public interface DataSourceServiceFactory {
    /** The service factory for data sources of the given class. */
    ReportDataSourceServiceFactory getBean(Class dataSourceClass);
}
