/*
 * Escapes text for Oracle by doubling single quotes and backslashes, then putting the driver's
 * search-string escape before "%" and "_".
 */
package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.jasperserver.api.metadata.jdbc.SqlEscapingStrategy;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class OracleSqlEscapingStrategy implements SqlEscapingStrategy {
    @Override
    public String sqlEscape(DatabaseMetaData databaseMetaData, String sql) {
        // A backslash is the fallback when the metadata call throws SQLException.
        String searchStringEscape = "\\";
        try {
            searchStringEscape = databaseMetaData.getSearchStringEscape();
        } catch(SQLException ex) { /* Use default */ }

        // Backslashes are doubled before the wildcard prefixes are added, so a backslash prefix is
        // not doubled; with that prefix "a_b" becomes "a\_b" and "it's" becomes "it''s".
        return sql
            .replace("'", "''")
            .replace("\\", "\\\\")
            .replace("%", searchStringEscape + "%")
            .replace("_", searchStringEscape + "_")
            ;
        }
}
