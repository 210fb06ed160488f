package com.brirenex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brirenex.commons.datarator.jr.JRDataSourceFactory;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** A "datarator" query in a report dataset, run through the report-engine adapters. */
class DataratorQueryTest {

    @Test
    void joinedAndSortedRowsOfAnInnerDataSource() throws Exception {
        String query = new String(getClass().getResourceAsStream("/cache/orders-with-customers.xml").readAllBytes(),
                StandardCharsets.UTF_8);
        JRDesignDataset report = CacheTestSupport.dataset("datarator", query,
                "orders.id", Integer.class, "orders.customer_id", Integer.class, "orders.amount", Integer.class,
                "customers.id", Integer.class, "customers.name", String.class);

        assertEquals(List.of(Arrays.asList(11, 2, 50, 2, "Bob"), Arrays.asList(10, 1, 30, 1, "Ada"),
                Arrays.asList(12, 1, 20, 1, "Ada")),
                rows(report));
    }

    /** Without joins, a named inner query's fields keep their "name." prefix, in rows and sorts. */
    @Test
    void namedInnerQueryWithoutJoins() throws Exception {
        assertEquals(List.of(List.of(11, 50), List.of(10, 30), List.of(12, 20)), rows("<dataratorQuery>"
                + "<queryString name=\"o\" language=\"sql\">select id, amount from orders</queryString>"
                + "<sortFieldList><sortField fieldName=\"o.amount\" ascending=\"false\"/></sortFieldList>"
                + "</dataratorQuery>", "o.id", "o.amount"));
    }

    /** A field with an ad hoc expression is not asked of the inner query. */
    @Test
    void adhocExpressionFieldIsNotAColumnOfTheInnerQuery() throws Exception {
        assertEquals(List.of(Arrays.asList(10, null), Arrays.asList(11, null), Arrays.asList(12, null)), rows("<dataratorQuery>"
                + "<queryString language=\"sql\">select id from orders order by id</queryString></dataratorQuery>",
                "id", "twice"));
    }

    /** The rows of a datarator query over the test database; a field named "twice" has an ad hoc expression. */
    private static List<List<Object>> rows(String query, String... fields) throws Exception {
        JRDesignDataset report = CacheTestSupport.dataset("datarator", query);
        for (String name : fields) {
            JRDesignField f = new JRDesignField();
            f.setName(name);
            f.setValueClassName(Integer.class.getName());
            if (name.equals("twice")) {
                f.getPropertiesMap().setProperty("adhoc.expression", "amount * 2");
            }
            report.addField(f);
        }
        return rows(report);
    }

    /** The rows of a report dataset run on the test database from the root context, a list of field values each. */
    private static List<List<Object>> rows(JRDesignDataset report) throws Exception {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("brirenex-context.xml");
             Connection conn = CacheTestSupport.database("d11")) {
            Map<String, Object> params = new HashMap<>();
            params.put(JRParameter.REPORT_CONNECTION, conn);
            JRQueryExecuter qe = JRDataSourceFactory.createJRQueryExecuter(report, params);
            JRDataSource ds = qe.createDatasource();
            List<List<Object>> rows = new ArrayList<>();
            while (ds.next()) {
                List<Object> row = new ArrayList<>();
                for (JRField f : report.getFields()) {
                    row.add(ds.getFieldValue(f));
                }
                rows.add(row);
            }
            qe.close();
            return rows;
        }
    }
}
