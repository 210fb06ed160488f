package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.engine.jasperreports.util.CustomDataSourceDefinition;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host server's CustomReportDataSourceServiceFactory (the server is not part of this program): only the members this code calls.
 * Holds custom data-source definitions by name; a definition makes the services of its data sources.
 */
public class CustomReportDataSourceServiceFactory implements ReportDataSourceServiceFactory {
    private Map<String, CustomDataSourceDefinition> definitions = new LinkedHashMap<String, CustomDataSourceDefinition>();

    public void setDefinitions(Map<String, CustomDataSourceDefinition> definitions) {
        this.definitions = definitions;
    }

    public CustomDataSourceDefinition getDefinition(CustomReportDataSource dataSource) {
        return definitions.get(dataSource.getDataSourceName());
    }

    public ReportDataSourceService createService(ReportDataSource reportDataSource) {
        CustomReportDataSource dataSource = (CustomReportDataSource) reportDataSource;
        return getDefinition(dataSource).createService(dataSource);
    }
}
