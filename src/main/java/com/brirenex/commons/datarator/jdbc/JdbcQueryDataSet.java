package com.brirenex.commons.datarator.jdbc;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.xml.EasyXML;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

/**
 * DataSet that returns the results of a SQL SELECT statement
 */
public class JdbcQueryDataSet extends BaseJdbcDataSet {
    private String sql;

    /**
     * Constructor
     *
     * @param factory the JdbcDataSetFactory that created this
     * @param sql     any SQL SELECT statement
     */
    public JdbcQueryDataSet(JdbcDataSetFactory factory, String sql) {
        super(factory);
        this.sql = sql;
    }

    /**
     * The SQL statement passed in the constructor
     *
     * @return The statement
     */
    @EasyXML.MapToElement
    public String getSql() {
        return sql;
    }

    /**
     * Set the SQL statement
     *
     * @param sql Any SELECT statement
     */
    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * Return the column list
     * @return The column list
     */
    @Override
    @EasyXML.MapToElement
    public List<ColumnInfo> getColumnInfoList() {
        return super.getColumnInfoList();
    }

    /**
     * Creates a Statement and calls executeQuery
     *
     * @return a ResultSet
     * @throws Exception on failure
     */
    protected ResultSet initResultSet() throws Exception {
        // Runs on the factory's shared connection. The Statement is not closed here. It is
        // released when the iterator's close() closes the connection.
        Statement statement = getFactory().getConnection().createStatement();
        // sql runs as given, with no parameters. It must be a statement that produces a ResultSet,
        // or executeQuery throws.
        return statement.executeQuery(sql);
    }

    /**
     * Simple manual test
     *
     * @param args driver, url, user and password of the database (optional)
     */
    public static void main(String[] args) {
        // Arguments: driver, url, user, password; each missing one takes the value written here.
        String[] conn = {"com.mysql.jdbc.Driver", "jdbc:mysql://localhost:3306/foodmart", "root", "<password>"};
        System.arraycopy(args, 0, conn, 0, Math.min(args.length, conn.length));
        JdbcDataSetFactory fac = new JdbcDataSetFactory(conn[0], conn[1], conn[2], conn[3]);

        JdbcQueryDataSet ds = new JdbcQueryDataSet(fac, "select customer_id, lname, fname, address1, city, state_province, country, gender, date_accnt_opened from customer");

        // Columns must be declared by hand, because getObject(int) resolves each index through
        // these names.
        ds.addColumnInfo("customer_id", "java.lang.Integer");
        ds.addColumnInfo("lname", "java.lang.String");
        ds.addColumnInfo("fname", "java.lang.String");
        ds.addColumnInfo("address1", "java.lang.String");
        ds.addColumnInfo("city", "java.lang.String");
        ds.addColumnInfo("state_province", "java.lang.String");
        ds.addColumnInfo("country", "java.lang.String");
        ds.addColumnInfo("gender", "java.lang.String");
        ds.addColumnInfo("date_accnt_opened", "java.sql.Date");
        // Stops after 100 rows even if the query returns more.
        ds.setMaxRows(100);
        DataSetIterator it = ds.getIterator();
        try {
            while (it.next()) {
                for (int i = 0; i < ds.getColumnCount(); i++) {
                    if (i > 0) System.out.print(", ");
                    System.out.print(it.getObject(i));
                }
                System.out.println();
            }
        } catch (DataSetException e) {
            e.printStackTrace();
        } finally {
            try {
                it.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getDatasetKey() {
        // The SQL text alone is the key, so datasets with the same SQL on different factories get
        // the same key.
        return getSql();
    }
}
