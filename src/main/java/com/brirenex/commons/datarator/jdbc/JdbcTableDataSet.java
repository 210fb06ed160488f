package com.brirenex.commons.datarator.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * DataSet that returns every row of one table; its columns are declared by the caller
 * (see {@link JdbcDataSetFactory#getTableDataSet(String, String)}).
 */
public class JdbcTableDataSet extends BaseJdbcDataSet {
    private String schema;
    private String table;

    public JdbcTableDataSet(JdbcDataSetFactory factory, String schema, String table) {
        super(factory);
        this.schema = schema;
        this.table = table;
    }

    /**
     * Selects the declared columns, each name quoted as the database quotes identifiers.
     */
    protected ResultSet initResultSet() throws Exception {
        DatabaseMetaData dbmd = getFactory().getConnection().getMetaData();
        String q = dbmd.getIdentifierQuoteString().trim();
        StringBuilder sql = new StringBuilder("select ");
        for (int i = 0; i < getColumnCount(); i++) {
            if (i > 0) sql.append(", ");
            sql.append(q).append(getColumnInfo(i).getName()).append(q);
        }
        sql.append(" from ");
        if (schema != null) sql.append(q).append(schema).append(q).append('.');
        sql.append(q).append(table).append(q);
        return getFactory().getConnection().createStatement().executeQuery(sql.toString());
    }

    @Override
    public String getDatasetKey() {
        return schema + "." + table;
    }
}
