/*
 * Builds the fixtures shared by the cache tests: a named in-memory H2 database reset to two
 * customers and three orders, and a report design dataset holding a query text in a chosen
 * language plus typed fields. Tests pass the connection as the report-connection parameter and
 * hand the dataset to JRDataSourceFactory.
 */
package com.brirenex.cache;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignQuery;

/** An H2 database with customers and orders, and report datasets over it. */
final class CacheTestSupport {

    /**
     * Only static helpers, so no instances.
     */
    private CacheTestSupport() {
    }

    static Connection database(String name) throws SQLException {
        // DB_CLOSE_DELAY=-1 keeps an in-memory H2 database alive after its connections close.
        // Calls with the same name therefore reach the same data.
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        try (Statement st = conn.createStatement()) {
            // Dropping first makes the setup repeatable: a name used twice, such as "d10", starts
            // again from the same three orders.
            st.execute("drop table if exists orders");
            st.execute("drop table if exists customers");
            st.execute("create table customers (id int primary key, name varchar(20))");
            st.execute("create table orders (id int primary key, customer_id int, amount int)");
            // Orders 10 and 12 belong to customer 1 and order 11 to customer 2, with amounts 30,
            // 50 and 20, so every order has an amount above 10.
            st.execute("insert into customers values (1, 'Ada'), (2, 'Bob')");
            st.execute("insert into orders values (10, 1, 30), (11, 2, 50), (12, 1, 20)");
        }
        return conn;
    }

    /**
     * The varargs alternate a field name and its Class, e.g. "id", Integer.class adds field id of
     * java.lang.Integer. An odd count throws ArrayIndexOutOfBoundsException, and a wrong element
     * type throws ClassCastException.
     */
    static JRDesignDataset dataset(String language, String text, Object... fieldNamesAndClasses) throws Exception {
        // In JasperReports, false marks this as a dataset that is not the report's main dataset.
        JRDesignDataset ds = new JRDesignDataset(false);
        JRDesignQuery q = new JRDesignQuery();
        q.setLanguage(language);
        q.setText(text);
        ds.setQuery(q);
        for (int i = 0; i < fieldNamesAndClasses.length; i += 2) {
            JRDesignField f = new JRDesignField();
            f.setName((String) fieldNamesAndClasses[i]);
            f.setValueClassName(((Class<?>) fieldNamesAndClasses[i + 1]).getName());
            ds.addField(f);
        }
        return ds;
    }
}
