package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.AbstractDataSetIterator;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JdbcDataSourceService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.util.JRQueryChunkHandler;
import net.sf.jasperreports.engine.util.JRQueryParser;

/**
 * Runs a query on the JDBC data source of its data source id and returns the rows. $P{name} in
 * the query becomes a bound parameter, $P!{name} is put in as text. The field mapper gives the
 * result column (alias) of each field, in the order of the field list.
 */
public class JRQueryDataSet extends AbstractSemanticLayerDataSet implements SourceQueryDataSet {

    /**
     * Maps the fields of the data set to the fields (result columns) of the query.
     */
    public interface JRFieldMapper {
        List<JRField> getJRFieldList(List<ColumnInfo> fieldList);
    }

    private String query;
    private String queryLanguage;
    private JRFieldMapper jrFieldMapper;
    private transient Connection connection;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setQueryLanguage(String queryLanguage) {
        this.queryLanguage = queryLanguage;
    }

    public void setJRFieldMapper(JRFieldMapper jrFieldMapper) {
        this.jrFieldMapper = jrFieldMapper;
    }

    /**
     * The time zone of the data set's data source; none is known here, so null (the JVM's).
     */
    public TimeZone getDadaSetTimeZone() {
        return null;
    }

    /**
     * One connection per data set, opened on first use from the data source service and closed
     * when an iterator of this data set is closed.
     */
    public synchronized Connection getJdbcConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            JdbcDataSourceService service = (JdbcDataSourceService) getDataSourceService();
            connection = service.getDataSource().getConnection();
        }
        return connection;
    }

    @Override
    public String getDataSetType() {
        return "jrQueryDataSet";
    }

    /**
     * The result column names of the fields, in field list order.
     */
    protected List<String> getResultColumnNames() {
        List<String> names = new ArrayList<String>();
        if (jrFieldMapper != null) {
            for (JRField f : jrFieldMapper.getJRFieldList(getColumnInfoList())) {
                names.add(f.getName());
            }
        } else {
            for (ColumnInfo c : getColumnInfoList()) {
                names.add(c.getName());
            }
        }
        return names;
    }

    protected PreparedStatement prepareStatement(Connection conn) throws SQLException {
        final StringBuilder sql = new StringBuilder();
        final List<Object> values = new ArrayList<Object>();
        JRQueryParser.instance().parse(getQuery(), new JRQueryChunkHandler() {
            public void handleTextChunk(String text) {
                sql.append(text);
            }

            public void handleParameterChunk(String text) {
                sql.append('?');
                values.add(getParameterValues().get(text));
            }

            public void handleParameterClauseChunk(String text) {
                Object value = getParameterValues().get(text);
                if (value != null) {
                    sql.append(value);
                }
            }

            public void handleClauseChunk(String[] tokens, char tokenSeparator) {
                throw new IllegalArgumentException("$X{} clauses are not supported in a query data set: " + getQuery());
            }
        });
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        for (int i = 0; i < values.size(); i++) {
            ps.setObject(i + 1, values.get(i));
        }
        if (getMaxRows() > 0 && getMaxRows() < Integer.MAX_VALUE) {
            ps.setMaxRows(getMaxRows());
        }
        return ps;
    }

    @Override
    public DataSetIterator getIterator() {
        return new QueryIterator();
    }

    protected class QueryIterator extends AbstractDataSetIterator {
        private ResultSet resultSet;
        private PreparedStatement statement;
        private List<String> columns;

        protected DataSet getDataSet() {
            return JRQueryDataSet.this;
        }

        public boolean next() throws DataSetException {
            try {
                if (resultSet == null) {
                    columns = getResultColumnNames();
                    statement = prepareStatement(getJdbcConnection());
                    resultSet = statement.executeQuery();
                }
                return resultSet.next();
            } catch (SQLException e) {
                throw new DataSetException("exception running query: " + getQuery(), e);
            }
        }

        public Object getObject(int index) throws DataSetException {
            try {
                return resultSet.getObject(columns.get(index));
            } catch (SQLException e) {
                throw new DataSetException("exception in getObject()", e);
            }
        }

        public Object getObject(String name) throws DataSetException {
            int index = getColumnIndex(name);
            if (index < 0) {
                throw new DataSetException("no column " + name);
            }
            return getObject(index);
        }

        public void close() {
            try {
                if (statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
                throw new RuntimeException("exception closing", e);
            }
        }
    }
}
