/*
 * Escapes text for MySQL by turning each backslash into four and putting a backslash before each
 * "%".
 */
package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.jasperserver.api.metadata.jdbc.SqlEscapingStrategy;

import java.sql.DatabaseMetaData;

public class MySqlEscapingStrategy implements SqlEscapingStrategy {
    @Override
    public String sqlEscape(DatabaseMetaData databaseMetaData, String sql) {
        // Backslashes are replaced first, so the backslash added before "%" is not multiplied;
        // "a\b%" becomes "a\\\\b\%".
        return sql
            .replace("\\", "\\\\\\\\")
            .replace("%", "\\%");
        }
}
