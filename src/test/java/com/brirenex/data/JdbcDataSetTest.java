/*
 * Tests run against the in-memory H2 database that DataContext names. A customer table is created
 * once before the tests. The jdbcDataSetFactory is then asked for schema, table and column
 * metadata, for a table data set and for a query data set, and the main methods of the two data
 * set classes run against the same database. The column helper reads one named column of any data
 * set through its iterator.
 */
package com.brirenex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.JdbcDataSet;
import com.brirenex.commons.datarator.jdbc.JdbcDataSetFactory;
import com.brirenex.commons.datarator.jdbc.JdbcQueryDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetIterator;

/** JDBC data sets over an H2 database holding a customer table. */
class JdbcDataSetTest {

    private static Connection keepAlive;

    @BeforeAll
    static void createCustomers() throws Exception {
        // Reading CTX runs DataContext's static setup, which sets the jdbc system properties and
        // loads the context before the table exists.
        DataContext.CTX.getId();
        keepAlive = DriverManager.getConnection(DataContext.JDBC_URL, "sa", "");
        try (Statement st = keepAlive.createStatement()) {
            // With DB_CLOSE_DELAY=-1 H2 keeps the in-memory database for the life of the JVM, so
            // the table is dropped first to start from exactly two rows.
            st.execute("drop table if exists customer");
            st.execute("create table customer (customer_id int primary key, lname varchar(30), fname varchar(30),"
                    + " address1 varchar(40), city varchar(30), state_province varchar(30), country varchar(30),"
                    + " gender char(1), date_accnt_opened date)");
            st.execute("insert into customer values (1, 'Nowmer', 'Sheri', '2433 Bailey Road', 'Tlaxiaco', 'Oaxaca', 'Mexico', 'F', date '1991-09-10')");
            st.execute("insert into customer values (2, 'Whelply', 'Derrick', '2219 Dewing Avenue', 'Sooke', 'BC', 'Canada', 'M', date '1993-03-11')");
        }
    }

    private static List<Object> column(DataSet ds, String name) throws Exception {
        List<Object> values = new ArrayList<>();
        DataSetIterator it = ds.getIterator();
        while (it.next()) {
            values.add(it.getObject(name));
        }
        // The iterator is closed only after every row has been read.
        it.close();
        return values;
    }

    @Test
    void metadataTableAndQueryDataSets() throws Exception {
        JdbcDataSetFactory f = DataContext.CTX.getBean("jdbcDataSetFactory", JdbcDataSetFactory.class);
        // H2 stores unquoted identifiers in upper case, hence PUBLIC, CUSTOMER and CUSTOMER_ID in
        // the lookups.
        assertTrue(column(f.getSchemas(), "TABLE_SCHEM").contains("PUBLIC"));
        assertTrue(column(f.getTables("PUBLIC", (String[]) null), "TABLE_NAME").contains("CUSTOMER"));
        DataSet columns = f.getColumns("PUBLIC", "CUSTOMER");
        assertEquals("CUSTOMER_ID", column(columns, "COLUMN_NAME").get(0));
        assertEquals("INTEGER", column(columns, "DATA_TYPE_AS_STRING").get(0));

        DataSet table = f.getTableDataSet("PUBLIC", "CUSTOMER");
        // The create statement declares nine columns; int maps to java.lang.Integer and date to
        // java.sql.Date.
        assertEquals(9, table.getColumnCount());
        assertEquals("java.lang.Integer", table.getColumnInfo("CUSTOMER_ID").getType());
        assertEquals("java.sql.Date", table.getColumnInfo("DATE_ACCNT_OPENED").getType());
        assertEquals(Arrays.asList("Nowmer", "Whelply"), column(table, "LNAME"));

        // The where clause keeps only the one male customer, Derrick.
        JdbcQueryDataSet query = new JdbcQueryDataSet(f, "select fname from customer where gender = 'M'");
        query.addColumnInfo("FNAME", "java.lang.String");
        assertEquals(Arrays.asList("Derrick"), column(query, "FNAME"));
    }

    /** The two demos list the customers of the database named by their arguments. */
    @Test
    void demosRunAgainstTheGivenDatabase() throws Exception {
        String[] args = {"org.h2.Driver", DataContext.JDBC_URL, "sa", ""};
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, even if a demo throws.
        System.setOut(new PrintStream(buf, true));
        try {
            JdbcDataSet.main(args);
            JdbcQueryDataSet.main(args);
        } finally {
            System.setOut(out);
        }
        // trim drops the trailing line break and \R splits on any line break; four lines are two
        // customers from each of the two demos, the first line from the first demo and the last
        // line from the second.
        String[] lines = buf.toString().trim().split("\\R");
        assertEquals(4, lines.length);
        assertTrue(lines[0].startsWith("1, Nowmer, Sheri, 2433 Bailey Road"));
        assertTrue(lines[3].startsWith("2, Whelply, Derrick"));
    }
}
