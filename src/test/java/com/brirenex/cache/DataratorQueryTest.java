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
import net.sf.jasperreports.engine.query.JRQueryExecuter;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** D11, D12: a "datarator" query in a report dataset, run through the report-engine adapters. */
class DataratorQueryTest {

    @Test
    void joinedAndSortedRowsOfAnInnerDataSource() throws Exception {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("brirenex-context.xml");
             Connection conn = CacheTestSupport.database("d11")) {
            String query = new String(getClass().getResourceAsStream("/cache/orders-with-customers.xml").readAllBytes(),
                    StandardCharsets.UTF_8);
            JRDesignDataset report = CacheTestSupport.dataset("datarator", query,
                    "orders.id", Integer.class, "orders.customer_id", Integer.class, "orders.amount", Integer.class,
                    "customers.id", Integer.class, "customers.name", String.class);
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

            assertEquals(List.of(Arrays.asList(11, 2, 50, 2, "Bob"), Arrays.asList(10, 1, 30, 1, "Ada"),
                    Arrays.asList(12, 1, 20, 1, "Ada")),
                    rows);
        }
    }
}
