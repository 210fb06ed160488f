package com.brirenex.jasperserver.api.metadata.jdbc;

import java.sql.DatabaseMetaData;

/** Stand-in for the host server's SqlEscapingStrategy (the server is not part of this program): only the members this code calls. */
public interface SqlEscapingStrategy {
	String sqlEscape(DatabaseMetaData databaseMetaData, String sql);
}
