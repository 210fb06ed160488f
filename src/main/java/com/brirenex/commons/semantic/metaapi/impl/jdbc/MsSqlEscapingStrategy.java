/*
 * Escapes text for SQL Server by wrapping some special characters in brackets and doubling
 * backslashes.
 */
package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.jasperserver.api.metadata.jdbc.SqlEscapingStrategy;

import java.sql.DatabaseMetaData;

public class MsSqlEscapingStrategy implements SqlEscapingStrategy {
    @Override
    public String sqlEscape(DatabaseMetaData databaseMetaData, String sql) {
        // The "[" replacement runs first, so brackets added for later characters are not escaped
        // again; "a'b" becomes "a[']b".
        return sql
            .replace("[", "[[]")
            .replace("'", "[']")
            .replace("?", "[?]")
            .replace("\\", "\\\\");
        }
}
