package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

/** Stand-in for the host server's JdbcReportDataSource (the server is not part of this program): a database reached through a JDBC driver. */
public interface JdbcReportDataSource extends ReportDataSource {
    String getDriverClass();
    void setDriverClass(String driverClass);
    String getConnectionUrl();
    void setConnectionUrl(String connectionUrl);
    String getUsername();
    void setUsername(String username);
    String getPassword();
    void setPassword(String password);
}
