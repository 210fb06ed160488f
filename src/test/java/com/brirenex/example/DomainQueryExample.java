/*
 * Plays the host for a domain query from start to finish. It opens the Spring context, fills an
 * in-memory H2 database from a script, and saves into the repository a JDBC data source, a schema
 * file and a domain that refers to both. It then asks the engine for the domain's data source
 * service, which fills the parameter map that the "domain" query executer is built with. The rows
 * are printed through fields named after the query's items. The order matters because each
 * resource is referred to by the URI of one saved before it.
 */
package com.brirenex.example;

import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.JdbcReportDataSourceImpl;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.util.JRQueryExecuterUtils;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Does the host's part: loads the program's Spring context, gives it an H2 database (a small shop)
 * and a domain over it, then runs a domain query the way a report does and prints the rows.
 */
public class DomainQueryExample {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the script's connection closes,
     * so the data source used later still finds the tables.
     */
    static final String JDBC_URL = "jdbc:h2:mem:brirenex_example;DB_CLOSE_DELAY=-1";

    public static void main(String[] args) throws Exception {
        run(System.out);
    }

    /** Prints a header line and one line per row: customer name and order amount, tab-separated. */
    public static void run(PrintStream out) throws Exception {
        // Try-with-resources closes the context, and its beans with it, after the rows have
        // printed or the run has failed.
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("brirenex-context.xml")) {
            // the database
            try (Connection c = DriverManager.getConnection(JDBC_URL, "sa", ""); Statement st = c.createStatement()) {
                // The script is split on every semicolon and run one statement at a time, with
                // blank pieces such as the one after the last semicolon skipped, so semicolons in
                // the script may only end statements.
                for (String sql : text("shop.sql").split(";")) {
                    if (sql.trim().length() > 0) {
                        st.execute(sql);
                    }
                }
            }

            // the host repository: the JDBC data source, the schema file and the domain
            RepositoryService repository = ctx.getBean("repositoryService", RepositoryService.class);
            JdbcReportDataSourceImpl shop = new JdbcReportDataSourceImpl();
            shop.setParentFolder("/datasources");
            shop.setName("shop");
            shop.setDriverClass("org.h2.Driver");
            shop.setConnectionUrl(JDBC_URL);
            shop.setUsername("sa");
            shop.setPassword("");
            // Saved before the domain, whose data source map refers to it by its URI string.
            repository.saveResource(null, shop);

            FileResourceImpl schema = new FileResourceImpl();
            schema.setParentFolder("/domains");
            schema.setName("shop_schema.xml");
            schema.setFileType("xml");
            // The schema is stored as UTF-8 bytes, the same charset that text() decoded it with.
            schema.setData(text("shop-schema.xml").getBytes(StandardCharsets.UTF_8));
            repository.saveResource(null, schema);

            SemanticLayerDataSourceImpl domain = new SemanticLayerDataSourceImpl();
            domain.setParentFolder("/domains");
            domain.setName("shop");
            // The domain refers to the schema and the data source only by URI, which is why both
            // were saved first.
            domain.setSchemaReference(schema.getURIString());
            domain.getDataSources().put("shop", new ResourceReference(shop.getURIString()));
            repository.saveResource(null, domain);

            // The engine makes the domain's data source service, which gives the report its parameters
            ReportDataSourceService service = ctx.getBean("engineService", EngineService.class)
                    .createDataSourceService((SemanticLayerDataSourceImpl) repository.getResource(null, "/domains/shop"));
            Map<String, Object> parameters = new HashMap<String, Object>();
            // The empty map is filled by the service, and this same map is passed to the query
            // executer below, so the service call must come first.
            service.setReportParameterValues(parameters);

            // The report's "domain" query runs through the query executer the language names
            JRDesignQuery query = new JRDesignQuery();
            query.setLanguage("domain");
            query.setText(text("oslo-query.xml"));
            // The true argument makes a main dataset, the kind a report's top-level query belongs
            // to.
            JRDesignDataset dataset = new JRDesignDataset(true);
            dataset.setQuery(query);
            JasperReportsContext jrContext = DefaultJasperReportsContext.getInstance();
            // The factory is looked up by the same language name set on the query above, so the
            // two strings must match.
            JRQueryExecuter executer = JRQueryExecuterUtils.getInstance(jrContext).getExecuterFactory("domain")
                    .createQueryExecuter(jrContext, dataset, parameters);
            // finally closes the executer before the service's connection, even when reading the
            // rows throws.
            try {
                JRDataSource rows = executer.createDatasource();
                // a report names its fields by the query's items
                JRDesignField name = field("customer.name");
                JRDesignField amount = field("sales.amount");
                out.println("name\tamount");
                while (rows.next()) {
                    out.println(rows.getFieldValue(name) + "\t" + rows.getFieldValue(amount));
                }
            } finally {
                executer.close();
                service.closeConnection();
            }
        }
    }

    private static JRDesignField field(String name) {
        JRDesignField field = new JRDesignField();
        field.setName(name);
        // The value class is Object, so getFieldValue returns whatever type the data source
        // produces, and it is printed through string concatenation.
        field.setValueClassName(Object.class.getName());
        return field;
    }

    private static String text(String name) throws Exception {
        // Reads a classpath resource under /example/ as UTF-8; a missing resource gives a null
        // stream, and readAllBytes then throws a NullPointerException.
        try (InputStream in = DomainQueryExample.class.getResourceAsStream("/example/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
