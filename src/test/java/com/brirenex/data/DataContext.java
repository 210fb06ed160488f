package com.brirenex.data;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.brirenex.commons.datarator.ArrayDataSet;
import com.brirenex.commons.datarator.DataColumnFactory;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.WorkingDataSetFactory;

/** The program's root context, loaded once for the data tests as the host loads it, and a small sales table. */
final class DataContext {

    /** The database the host names for the JDBC data sets: H2 in memory. */
    static final String JDBC_URL = "jdbc:h2:mem:brirenex_data;DB_CLOSE_DELAY=-1";

    static final ClassPathXmlApplicationContext CTX;

    static {
        System.setProperty("jdbc.driver", "org.h2.Driver");
        System.setProperty("jdbc.url", JDBC_URL);
        System.setProperty("jdbc.user", "sa");
        System.setProperty("jdbc.password", "");
        CTX = new ClassPathXmlApplicationContext("brirenex-context.xml");
    }

    private DataContext() {
    }

    static DataColumnFactory columnFactory() {
        return CTX.getBean("dataColumnFactory", DataColumnFactory.class);
    }

    /** region, product, amount: eight rows. */
    static ArrayDataSet sales() {
        ArrayDataSet ds = new ArrayDataSet(columnFactory());
        ds.addColumnInfo("region", "java.lang.String");
        ds.addColumnInfo("product", "java.lang.String");
        ds.addColumnInfo("amount", "java.lang.Integer");
        ds.setRowData(new Object[][] {
            {"East", "apple", 10},
            {"West", "pear", 25},
            {"East", "pear", 5},
            {"North", "apple", 40},
            {"West", "apple", 15},
            {"East", "plum", 30},
            {"North", "plum", 20},
            {"West", "plum", 35},
        });
        return ds;
    }

    static WorkingDataSet working(ArrayDataSet data) throws Exception {
        return CTX.getBean("workingDataSetFactory", WorkingDataSetFactory.class).getWorkingDataSet(data, data, null);
    }
}
