/*
 * Tests the governed SQL executer that the root context registers for "sql". With
 * MAX_RESULT_SET_ROWS set, reading past that many rows throws QueryExecutionTooManyRowsException
 * carrying the cap. This holds both for a plain SQL dataset and for the inner SQL of a datarator
 * query. The first test also reads back the query timings recorded in the report context under
 * "reportQueries".
 */
package com.brirenex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.commons.datarator.jr.JRDataSourceFactory;
import com.brirenex.commons.util.JSControlledJdbcQueryExecuterFactory;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.dto.reports.ReportQueryDetails;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.SimpleReportContext;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** SQL through the governed executer the root context registers for the "sql" language. */
class GovernedQueryTest {

    @Test
    void queryPastItsRowCapIsStopped() throws Exception {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("brirenex-context.xml");
             Connection conn = CacheTestSupport.database("d13")) {
            // The report context passed as a parameter is where the timings are found afterwards.
            SimpleReportContext reportContext = new SimpleReportContext();
            Map<String, Object> params = new HashMap<>();
            params.put(JRParameter.REPORT_CONNECTION, conn);
            params.put(JRParameter.REPORT_CONTEXT, reportContext);
            params.put(JSControlledJdbcQueryExecuterFactory.MAX_RESULT_SET_ROWS, 2);
            params.put("minAmount", 10);
            // All three amounts (30, 50, 20) exceed 10, so the query matches 3 rows, one more than
            // the cap of 2.
            String sql = "select id from orders where amount > $P{minAmount} order by id";

            JRDataSource ds = JRDataSourceFactory.createJRQueryExecuter(
                    CacheTestSupport.dataset("sql", sql, "id", Integer.class), params).createDatasource();
            assertTrue(ds.next());
            assertTrue(ds.next());
            // The third next() is where the cap of 2 is passed, and the exception reports that
            // limit.
            QueryExecutionTooManyRowsException e = assertThrows(QueryExecutionTooManyRowsException.class, ds::next);
            assertEquals(2, e.getRowsLimitReached());

            // The first recorded entry holds the SQL text exactly as written, with $P{minAmount}
            // still in it, and a non-negative execution time.
            List<?> timings = (List<?>) reportContext.getParameterValue("reportQueries");
            assertEquals(sql, ((ReportQueryDetails) timings.get(0)).getQuery());
            assertTrue(((ReportQueryDetails) timings.get(0)).getExecutionTime() >= 0);
        }
    }

    /** The cap also holds for the inner SQL of a datarator query. */
    @Test
    void innerQueryOfADataratorQueryPastItsRowCapIsStopped() throws Exception {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("brirenex-context.xml");
             Connection conn = CacheTestSupport.database("d13inner")) {
            try (Statement st = conn.createStatement()) {
                // This makes 4 orders against a cap of 3.
                st.execute("insert into orders values (13, 2, 70)");
            }
            Map<String, Object> params = new HashMap<>();
            params.put(JRParameter.REPORT_CONNECTION, conn);
            params.put(JSControlledJdbcQueryExecuterFactory.MAX_RESULT_SET_ROWS, 3);
            String query = "<dataratorQuery><queryString language=\"sql\">select id from orders</queryString></dataratorQuery>";

            // Here the failure comes from createDatasource itself rather than from next():
            // building the datarator data source reads the inner query's rows.
            JRException e = assertThrows(JRException.class, () -> JRDataSourceFactory.createJRQueryExecuter(
                    CacheTestSupport.dataset("datarator", query, "id", Integer.class), params).createDatasource());
            // The row-cap exception sits somewhere in the cause chain of the JRException, so the
            // loop follows getCause until it reaches it.
            Throwable cause = e;
            while (!(cause instanceof QueryExecutionTooManyRowsException)) {
                cause = cause.getCause();
            }
            assertEquals(3, ((QueryExecutionTooManyRowsException) cause).getRowsLimitReached());
        }
    }
}
