package com.brirenex.jasperserver.api.metadata.jdbc;

import java.sql.DatabaseMetaData;

/** Stand-in for the host server's SqlAndMetadataEscapingStrategy (the server is not part of this program): only the members this code calls. */
public interface SqlAndMetadataEscapingStrategy extends SqlEscapingStrategy {
	String schemaNameEscape(DatabaseMetaData databaseMetaData, String name);
	String schemaNameUnEscape(DatabaseMetaData databaseMetaData, String name);
}
