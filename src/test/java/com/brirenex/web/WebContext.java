/*
 * Builds, once per JVM, the environment the web tests run against: the Spring root context, an
 * in-memory H2 shop database filled from a SQL script, and repository entries for its JDBC data
 * source and a domain over it. The static initializer runs on the first use of any member, in a
 * fixed order: context, then database, then resources saved parent before child. The other helpers
 * read classpath files under /web/, rebuild the repository objects, or make a webflow request
 * context for the topic wizard.
 */
package com.brirenex.web;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.JdbcReportDataSourceImpl;
import com.brirenex.ji.semantic.action.QueryBuilderAction;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.test.MockRequestContext;

/**
 * The host's part for the web tests: the program's root context, loaded once as the host loads it,
 * a shop database (H2 in memory) and, in the host's repository, its JDBC data source
 * /datasources/shop and the domain /domains/shop over it (schema file and label bundle).
 */
final class WebContext {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes, so
     * tables created in the static block are still there when the data source connects later.
     */
    static final String JDBC_URL = "jdbc:h2:mem:brirenex_web;DB_CLOSE_DELAY=-1";
    static final String DOMAIN_URI = "/domains/shop";
    static final String DATA_SOURCE_URI = "/datasources/shop";

    /**
     * One context for the whole run: every test shares the same beans and the same repository
     * contents.
     */
    static final ClassPathXmlApplicationContext CTX;

    static {
        // This must come first, because repository() below reads its bean from the context.
        CTX = new ClassPathXmlApplicationContext("brirenex-context.xml");
        try (Connection c = DriverManager.getConnection(JDBC_URL, "sa", ""); Statement st = c.createStatement()) {
            // The script is split on every ';', so no statement may contain a semicolon in a
            // literal; blank pieces, such as the one after the last ';', are skipped.
            for (String sql : text("shop.sql").split(";")) {
                if (sql.trim().length() > 0) {
                    st.execute(sql);
                }
            }
        } catch (Exception e) {
            // Thrown from a static initializer, this surfaces as an ExceptionInInitializerError
            // and leaves the class unusable for the rest of the run.
            throw new IllegalStateException(e);
        }
        RepositoryService repository = repository();
        // The root folder (null parent, empty name) comes first, then the top folders, then the
        // resources in them, since each resource names its parent by path.
        repository.saveResource(null, folder(null, ""));
        repository.saveResource(null, folder("/", "datasources"));
        repository.saveResource(null, folder("/", "domains"));
        repository.saveResource(null, shopDataSource());
        repository.saveResource(null, file("shop_schema.xml", "xml", "shop-schema.xml"));
        repository.saveResource(null, file("shop_labels.properties", "prop", "shop_labels.properties"));
        // The domain goes last because it points to the schema, the bundle and the data source by
        // URI.
        repository.saveResource(null, shopDomain());
    }

    private WebContext() {
    }

    static RepositoryService repository() {
        return CTX.getBean("repositoryService", RepositoryService.class);
    }

    static String text(String name) {
        // A missing file leaves the stream null, so readAllBytes fails and the error is wrapped in
        // an IllegalStateException like any I/O error.
        try (InputStream in = WebContext.class.getResourceAsStream("/web/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static FolderImpl folder(String parent, String name) {
        FolderImpl folder = new FolderImpl();
        folder.setParentFolder(parent);
        folder.setName(name);
        folder.setLabel(name);
        return folder;
    }

    private static FileResourceImpl file(String name, String fileType, String resource) {
        FileResourceImpl file = new FileResourceImpl();
        // All files live in /domains, next to the domain that references them by URI.
        file.setParentFolder("/domains");
        file.setName(name);
        file.setLabel(name);
        file.setFileType(fileType);
        // The stored bytes are the UTF-8 encoding of the text read from the classpath.
        file.setData(text(resource).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static JdbcReportDataSourceImpl shopDataSource() {
        JdbcReportDataSourceImpl ds = new JdbcReportDataSourceImpl();
        ds.setParentFolder("/datasources");
        ds.setName("shop");
        ds.setLabel("Shop database");
        // Driver, URL and user match the static setup, so a connection through this data source
        // reaches the database filled there.
        ds.setDriverClass("org.h2.Driver");
        ds.setConnectionUrl(JDBC_URL);
        ds.setUsername("sa");
        ds.setPassword("");
        return ds;
    }

    /** The domain: schema and bundle named by repository URI, schema data source "shop" mapped to the JDBC data source. */
    static SemanticLayerDataSourceImpl shopDomain() {
        SemanticLayerDataSourceImpl domain = new SemanticLayerDataSourceImpl();
        domain.setParentFolder("/domains");
        domain.setName("shop");
        domain.setLabel("Shop");
        domain.setSchemaReference("/domains/shop_schema.xml");
        domain.addResourceReference("/domains/shop_labels.properties");
        // The key "shop" is the data source name used inside the schema; the value points to the
        // repository's JDBC data source.
        domain.setDataSources(Collections.singletonMap("shop", new ResourceReference(DATA_SOURCE_URI)));
        return domain;
    }

    static SemanticLayerDataSource domain() {
        // Read back from the repository, not built fresh, so callers see the resource as it was
        // saved.
        return (SemanticLayerDataSource) repository().getResource(null, DOMAIN_URI);
    }

    /** A request of the topic wizard for a new topic on the domain, the customer's city selected on its page, in a servlet session, as the host makes it. */
    static MockRequestContext topicWizardRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter(QueryBuilderAction.SL_REPORT_URI_FOR_ADHOC, DOMAIN_URI);
        // The selected model is one group, customer, with one item, city, using the same ids and
        // resourceId that the schema tree gives.
        request.setParameter(QueryBuilderAction.SELECTED_MODEL, "[{\"type\": \"ItemGroupType\", \"id\": \"customer\", \"label\": \"Customer\", \"resourceId\": \"joined\", \"children\": "
                + "[{\"type\": \"ItemType\", \"id\": \"city\", \"label\": \"City\", \"dataType\": \"java.lang.String\", \"resourceId\": \"joined.customers.CITY\"}]}]");
        MockRequestContext context = new MockRequestContext();
        // The mock servlet objects are wrapped in a ServletExternalContext, so the action reads
        // the request parameters as it would from a servlet request.
        context.setExternalContext(new ServletExternalContext(new MockServletContext(), request, new MockHttpServletResponse()));
        return context;
    }
}
