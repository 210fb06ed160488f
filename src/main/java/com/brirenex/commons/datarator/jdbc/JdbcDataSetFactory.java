/*
 * Builds JDBC-backed DataSets from four connection settings and one connection that is opened
 * lazily and shared. getSchemas, getTables and getColumns return inner DataSets that do not touch
 * the database until an iterator's first next() calls their initResultSet, which queries
 * DatabaseMetaData on the shared connection. getTableDataSet reads column metadata and gives each
 * column a Java type through jdbc2javaTypeMap. Column type codes are named from java.sql.Types,
 * then extraJdbcTypes, then a "TYPE" plus code fallback. Closing any iterator calls
 * closeConnection, which closes the connection used by every DataSet from this factory.
 */
package com.brirenex.commons.datarator.jdbc;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.xml.EasyXML;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class JdbcDataSetFactory {
    private String driver;
    private String url;
    private String user;
    private String password;
    private Connection conn;
    private Map<String, String> jdbc2javaTypeMap;


    /** Map from JDBC type code to type name. Cached statically for efficiency */
    private static final Map<Integer, String> JDBC_TYPES_BY_CODE;

    static {
        // Reads each public field of java.sql.Types by reflection; they are static int constants,
        // so get(null) returns a boxed Integer code keyed to the field name.
        Map<Integer, String> map = new HashMap<Integer, String>();
        try {
            Field[] fields = Types.class.getFields();
            for (Field f : fields) {
                map.put((Integer) f.get(null), f.getName());
            }
        } catch (Exception ex) {
            throw new RuntimeException("Cannot access java.sql.Types !");
        }
        JDBC_TYPES_BY_CODE = Collections.unmodifiableMap(map);
    }


    /**
     * {@link Types} doesn't enumerate all possible data types.
     * These are some additional data types.
     */
    private static final Map<Integer, String> defaultExtraJdbcTypes;
    static {
        // These codes are consulted only when a code has no name in JDBC_TYPES_BY_CODE.
        Map<Integer, String> extraMap = new HashMap<Integer, String>();
        extraMap.put(-101, "TIMESTAMP");
        extraMap.put(-102, "TIMESTAMP");
        extraMap.put(100, "FLOAT");
        extraMap.put(101, "DOUBLE");
        defaultExtraJdbcTypes = Collections.unmodifiableMap(extraMap);
    }

    /**
     * Every instance starts with the shared unmodifiable default map; setExtraJdbcTypes replaces
     * the reference rather than adding to it.
     */
    private Map<Integer, String> extraJdbcTypes = defaultExtraJdbcTypes;

    /**
     * Returns the JDBC {@link Connection}. 
     * A lazily initialized paradigm is used.
     *
     * @return The JDBC Connection - can be reused.
     * @throws Exception On failure.
     */
    protected Connection getConnection() throws Exception {
        // The connection is opened only when none is held, and closeConnection clears it after a
        // successful close; until then every caller gets the same connection, and setter changes
        // to driver, url, user or password have no effect.
        if (conn == null) {
            // Loading the driver class lets a driver that registers itself in its static
            // initializer become visible to DriverManager.
            Class.forName(getDriver());
            conn = DriverManager.getConnection(getUrl(), getUser(), getPassword());
        }
        return conn;
    }

    /**
     * Creates a factory for JDBC DataSets.
     *
     * @param driver JDBC driver class name
     * @param url    JBDC url
     * @param user   JDBC user name
     * @param password Password for JDBC connection
     */
    public JdbcDataSetFactory(String driver, String url, String user, String password) {
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Method for creating a JdbcDatasSet that enumerates
     * the schemas of this catalog.
     *
     * @return the schemas DataSet
     */
    public DataSet getSchemas() {
        // Nothing is queried here; the connection opens on the first next() of an iterator.
        return new JdbcSchemas(this);
    }


    /**
     * Method for creating a JdbcDatasSet that enumerates
     * the SQL tables of a SQL schema.
     *
     * @param schema The name of the schema to enumerate tables in.
     * @param types  Types of tables to return. 
     * @return the tables DataSet
     */
    public DataSet getTables(String schema, String... types) {
        return new JdbcTables(this, schema, types);
    }

    public DataSet getColumns(String schema, String table) {
        return new JdbcColumns(this, schema, table);
    }

    /**
     * Subclass that implements the getSchemas query
     */
    protected class JdbcSchemas extends BaseJdbcDataSet {
        protected JdbcSchemas(JdbcDataSetFactory factory) {
            super(factory);
            // The order of addColumnInfo calls fixes the column indexes, because getObject(int)
            // turns an index into a name through getColumnInfo.
            addColumnInfo("TABLE_SCHEM", String.class.getName());
            addColumnInfo("TABLE_CATALOG", String.class.getName());
        }

        /**
         * Open JDBC MetaData.GetSchemas()
         * @return {@inheritDoc}
         * @throws Exception {@inheritDoc}
         */
        protected ResultSet initResultSet() throws Exception {
            DatabaseMetaData dbmd = getConnection().getMetaData();
            return dbmd.getSchemas();
        }
    }

    /**
     * Subclass that implements the getTables query
     */
    protected class JdbcTables extends BaseJdbcDataSet {
        private String[] types;
        private String schema;

        protected JdbcTables(JdbcDataSetFactory factory, String schema, String... types) {
            super(factory);
            this.schema = schema;
            this.types = types;
            addColumnInfo("TABLE_CAT", String.class.getName());
            addColumnInfo("TABLE_SCHEM", String.class.getName());
            addColumnInfo("TABLE_NAME", String.class.getName());
            addColumnInfo("TABLE_TYPE", String.class.getName());
        }

        protected ResultSet initResultSet() throws Exception {
            DatabaseMetaData dbmd = getConnection().getMetaData();
            // A null catalog and a null table-name pattern leave those unfiltered; schema acts as
            // a schema pattern and types restricts table types.
            return dbmd.getTables(null, schema, null, types);
        }
    }

    protected class JdbcColumns extends BaseJdbcDataSet {
        protected static final String COLUMN_NAME = "COLUMN_NAME";

        protected static final String DATA_TYPE_AS_STRING = "DATA_TYPE_AS_STRING";
        private String schema;
        private String table;

        protected JdbcColumns(JdbcDataSetFactory factory, String schema, String table) {
            super(factory);
            // DATA_TYPE_AS_STRING is not returned by the JDBC query; JdbcColumnsResultSetIterator
            // computes it from DATA_TYPE.
            addColumnInfo("TABLE_CAT", String.class.getName());
            addColumnInfo("TABLE_SCHEM", String.class.getName());
            addColumnInfo("TABLE_NAME", String.class.getName());
            addColumnInfo(COLUMN_NAME, String.class.getName());
            addColumnInfo("DATA_TYPE", Integer.class.getName());
            addColumnInfo(DATA_TYPE_AS_STRING, String.class.getName());
            addColumnInfo("TYPE_NAME", String.class.getName());
            addColumnInfo("COLUMN_SIZE", Integer.class.getName());
            addColumnInfo("DECIMAL_DIGITS", Integer.class.getName());
            this.schema = schema;
            this.table = table;
        }

        protected ResultSet initResultSet() throws Exception {
            DatabaseMetaData dbmd = getConnection().getMetaData();
            // The null column-name pattern returns every column of the matched tables.
            return dbmd.getColumns(null, schema, table, null);
        }

        @Override
        public DataSetIterator getIterator() {
            // This override is needed, since the base iterator would ask the ResultSet for
            // DATA_TYPE_AS_STRING, which it does not contain.
            return new JdbcColumnsResultSetIterator();
        }

        protected class JdbcColumnsResultSetIterator extends AbstractJdbcResultSetIterator {

            public Object getObject(String name) throws DataSetException {
                // Example: a DATA_TYPE of 12 matches the Types field VARCHAR and yields "VARCHAR";
                // a code found in neither map, such as 9999, yields "TYPE9999".
                if (DATA_TYPE_AS_STRING.equals(name)) {
                    Integer intDataType = (Integer) super.getObject("DATA_TYPE");
                    String dtas = JDBC_TYPES_BY_CODE.get(intDataType);
                    if (dtas == null) {
                        dtas = extraJdbcTypes.get(intDataType);
                    }
                    if (dtas == null) {
                        dtas = "TYPE" + intDataType;
                    }
                    return dtas;
                } else {
                    return super.getObject(name);
                }
            }
        }
    }

    public DataSet getTableDataSet(String schemaName, String tableName) throws Exception {
        // Each row of column metadata adds one column, in the order the driver returns them;
        // jdbc2javaTypeMap must be set beforehand, because it is read for every column.
        DataSet columns = getColumns(schemaName, tableName);
        JdbcTableDataSet table = new JdbcTableDataSet(this, schemaName, tableName);

        DataSetIterator it = columns.getIterator();
        while (it.next()) {
            String name = (String) it.getObject(JdbcColumns.COLUMN_NAME);
            String type = (String) it.getObject(JdbcColumns.DATA_TYPE_AS_STRING);
            // Keys are the type names made by JdbcColumnsResultSetIterator, such as "VARCHAR" or
            // "TYPE9999"; a name with no entry falls back to java.lang.String.
            String javaType = jdbc2javaTypeMap.get(type);
            if(javaType == null) { javaType = "java.lang.String"; }
            table.addColumnInfo(name, javaType);
        }

        return table;
    }

    @EasyXML.MapToElement
    public String getDriver() {
        return driver;
    }

    /**
     * A new value is used only when the next connection is opened, after closeConnection.
     */
    public void setDriver(String driver) {
        this.driver = driver;
    }

    @EasyXML.MapToElement
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @EasyXML.MapToElement
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @EasyXML.MapToElement
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public boolean equals(Object other) {
        // Equality uses only the four connection settings, not the open connection or the type
        // maps, and hashCode uses the same fields so the two agree.
        if (!(other instanceof JdbcDataSetFactory)) return false;
        JdbcDataSetFactory castOther = (JdbcDataSetFactory) other;
        return new EqualsBuilder().append(driver, castOther.driver)
                .append(password, castOther.password)
                .append(url, castOther.url)
                .append(user, castOther.user)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(driver).append(password).append(url).append(user).toHashCode();
    }

    /**
     * Close the connection. Be sure to call this when you're done.
     */
    public void closeConnection() {
        // Repeated calls do nothing once conn is null; if close throws, the stack trace is printed
        // and conn is kept, so getConnection keeps returning that same connection.
        if (conn != null) {
            try {
                conn.close();
                conn = null;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


    public Map<Integer, String> getExtraJdbcTypes() {
        return extraJdbcTypes;
    }

    /**
     * The map is looked up each time DATA_TYPE_AS_STRING is read, so a new map applies to later
     * rows of iterators that are already open.
     */
    public void setExtraJdbcTypes(Map<Integer, String> extraJdbcTypes) {
        this.extraJdbcTypes = extraJdbcTypes;
    }

    public Map<String, String> getJdbc2javaTypeMap() {
        return jdbc2javaTypeMap;
    }

    /**
     * getTableDataSet reads this map for every column, so it must be set before that call.
     */
    public void setJdbc2javaTypeMap(Map<String, String> jdbc2javaTypeMap) {
        this.jdbc2javaTypeMap = jdbc2javaTypeMap;
    }
}
