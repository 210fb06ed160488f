package com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery;

import java.sql.SQLException;
import java.util.Set;

import javax.sql.DataSource;

/** Stand-in for the host server's VirtualSQLDataSource (the server is not part of this program): only the members this code calls. */
public interface VirtualSQLDataSource extends DataSource {

	String getDatabaseProductName();

	String getIdentifierQuoteString();

	Set getCatalogs();

	Set getSchemas();

	Set<String> getSubDSTableList(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException;
}
