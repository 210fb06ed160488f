package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.JdbcReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Stand-in for the host server's JDBC data-source service factory (the server is not part of this program):
 * gives a JDBC report data source a service over a driver-manager data source.
 */
public class JdbcDataSourceServiceFactory implements ReportDataSourceServiceFactory {
    public ReportDataSourceService createService(ReportDataSource reportDataSource) {
        JdbcReportDataSource jdbc = (JdbcReportDataSource) reportDataSource;
        DriverManagerDataSource dataSource = new DriverManagerDataSource(jdbc.getConnectionUrl(), jdbc.getUsername(), jdbc.getPassword());
        if (jdbc.getDriverClass() != null) {
            dataSource.setDriverClassName(jdbc.getDriverClass());
        }
        return new JdbcDataSourceService(dataSource);
    }
}
