package com.brirenex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.util.JRQueryExecuterUtils;

import org.junit.jupiter.api.Test;

/** A report's "domain" query, run as the report engine runs it, with the parameters the domain's service gives. */
class DomainQueryExecuterTest {

    static List<List<Object>> rows(JRDataSource ds, String... fieldNames) throws Exception {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        while (ds.next()) {
            List<Object> row = new ArrayList<Object>();
            for (String name : fieldNames) {
                JRDesignField field = new JRDesignField();
                field.setName(name);
                field.setValueClassName(Object.class.getName());
                row.add(ds.getFieldValue(field));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Runs a domain query as the report engine does, with the parameters the domain's service gives, and reads the named fields of its rows. */
    static List<List<Object>> run(String queryText, String... fieldNames) throws Exception {
        return run(queryText, new HashMap<String, Object>(), fieldNames);
    }

    /** The same, with the given parameter values. */
    static List<List<Object>> run(String queryText, Map<String, Object> parameterValues, String... fieldNames) throws Exception {
        ReportDataSourceService service = WebContext.CTX.getBean("engineService", EngineService.class)
                .createDataSourceService(WebContext.domain());
        Map<String, Object> parameters = new HashMap<String, Object>(parameterValues);
        service.setReportParameterValues(parameters);

        JRDesignQuery query = new JRDesignQuery();
        query.setLanguage("domain");
        query.setText(queryText);
        JRDesignDataset dataset = new JRDesignDataset(true);
        dataset.setQuery(query);
        JasperReportsContext jrContext = DefaultJasperReportsContext.getInstance();
        JRQueryExecuter executer = JRQueryExecuterUtils.getInstance(jrContext).getExecuterFactory("domain")
                .createQueryExecuter(jrContext, dataset, parameters);
        try {
            return rows(executer.createDatasource(), fieldNames);
        } finally {
            executer.close();
            service.closeConnection();
        }
    }

    /** A report names its fields by the query's items (as the topic wizard writes them); the query's sort applies. */
    @Test
    void domainQueryGivesFilteredSortedRows() throws Exception {
        assertEquals(Arrays.asList(
                Arrays.asList("Ann", new BigDecimal("7.50")),
                Arrays.asList("Ann", new BigDecimal("5.00")),
                Arrays.asList("Cid", new BigDecimal("1.00"))),
                run(WebContext.text("oslo-query.xml"), "customer.name", "sales.amount"));
    }
}
