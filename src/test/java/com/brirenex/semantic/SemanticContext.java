/*
 * Holds the shared fixture for the semantic tests. The root Spring context is loaded once, when
 * the class is first used, and the same static block fills an in-memory H2 shop database from
 * shop.sql. The helpers read test resources, get the semantic layer factory, describe the shop
 * data source and read a schema with that data source attached. A failure during loading becomes
 * an IllegalStateException, which fails class initialization for every test that touches this
 * class.
 */
package com.brirenex.semantic;

import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.JdbcReportDataSourceImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/** The program's root context, loaded once for the semantic layer tests as the host loads it, and a small shop database (H2 in memory). */
final class SemanticContext {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes, so
     * later connections through the data source see the same tables.
     */
    static final String JDBC_URL = "jdbc:h2:mem:brirenex_semantic;DB_CLOSE_DELAY=-1";

    static final ClassPathXmlApplicationContext CTX;

    static {
        CTX = new ClassPathXmlApplicationContext("brirenex-context.xml");
        try (Connection c = DriverManager.getConnection(JDBC_URL, "sa", ""); Statement st = c.createStatement()) {
            // The script is split on semicolons, so no statement in it can hold a semicolon inside
            // a literal. Blank pieces, such as the one after the last semicolon, are skipped.
            for (String sql : resource("shop.sql").split(";")) {
                if (sql.trim().length() > 0) {
                    st.execute(sql);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private SemanticContext() {
    }

    static String resource(String name) {
        // Reads resources from the /semantic folder of the class path as UTF-8. A missing resource
        // gives a null stream, and the failure that follows is wrapped like any other.
        try (InputStream in = SemanticContext.class.getResourceAsStream("/semantic/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static SemanticLayerFactory factory() {
        return CTX.getBean("semanticLayerFactory", SemanticLayerFactory.class);
    }

    static JdbcReportDataSourceImpl shopDataSource() {
        // The name shop matches the key that schemas use in their data source map.
        JdbcReportDataSourceImpl ds = new JdbcReportDataSourceImpl();
        ds.setName("shop");
        ds.setParentFolder("/datasources");
        ds.setDriverClass("org.h2.Driver");
        ds.setConnectionUrl(JDBC_URL);
        ds.setUsername("sa");
        ds.setPassword("");
        return ds;
    }

    /** The shop domain read from its schema XML, with its data source "shop" pointing at the H2 database. */
    static SchemaImpl shopSchema() throws Exception {
        return shopSchema("shop-schema.xml");
    }

    static SchemaImpl shopSchema(String schemaXml) throws Exception {
        SchemaImpl schema = (SchemaImpl) factory().getSchemaFromXML(resource(schemaXml));
        // Schemas name their data source shop, and this map binds that name to the H2 data source.
        schema.setDatasources(Collections.singletonMap("shop", new ResourceReference(shopDataSource())));
        return schema;
    }
}
