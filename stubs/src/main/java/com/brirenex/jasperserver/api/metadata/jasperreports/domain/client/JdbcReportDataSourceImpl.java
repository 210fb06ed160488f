package com.brirenex.jasperserver.api.metadata.jasperreports.domain.client;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.JdbcReportDataSource;

/** Stand-in for the host server's JdbcReportDataSourceImpl (the server is not part of this program). */
public class JdbcReportDataSourceImpl extends ReportDataSourceImpl implements JdbcReportDataSource {
    private String driverClass;
    private String connectionUrl;
    private String username;
    private String password;

    protected Class getImplementingItf() { return JdbcReportDataSource.class; }
    public String getDriverClass() { return driverClass; }
    public void setDriverClass(String driverClass) { this.driverClass = driverClass; }
    public String getConnectionUrl() { return connectionUrl; }
    public void setConnectionUrl(String connectionUrl) { this.connectionUrl = connectionUrl; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
