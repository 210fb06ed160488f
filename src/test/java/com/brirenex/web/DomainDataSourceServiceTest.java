/*
 * Gets the data source service for the repository's domain from the engine service bean. It checks
 * the schema the service loads, the values it adds to report parameters and its message bundles. A
 * second test gives the domain a security file that can't be parsed and expects loading to fail on
 * each call.
 */
package com.brirenex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The domain as a report data source, made by the host engine from the repository's domain. */
class DomainDataSourceServiceTest {

    @Test
    void domainServiceGivesSchemaParametersAndBundles() throws Exception {
        EngineService engine = WebContext.CTX.getBean("engineService", EngineService.class);
        SemanticLayerDataSourceService service = (SemanticLayerDataSourceService) engine.createDataSourceService(WebContext.domain());

        Schema schema = service.getSchema();
        List<String> groups = new ArrayList<String>();
        // Item groups come as plain objects, so each is cast to PresentationObject to read its id;
        // the list keeps their order in the schema.
        for (Object g : schema.getPresentationObjectsHolder().getItemGroups()) {
            groups.add(((PresentationObject) g).getId());
        }
        assertEquals(Arrays.asList("customer", "sales"), groups);
        // every item gets the type of the field behind it
        assertEquals("Decimal", ((Item) schema.getPresentationObjectsHolder().getPresentationObjectById("amount")).getObjectType());
        // the schema's data source ids point where the domain maps them
        assertEquals(WebContext.DATA_SOURCE_URI, schema.getDatasources().get("shop").getReferenceURI());
        // The second call returns the same instance, so the service keeps the schema it loaded the
        // first time.
        assertSame(schema, service.getSchema());

        Map<String, Object> parameters = new HashMap<String, Object>();
        // The service writes its entries into the map it is given.
        service.setReportParameterValues(parameters);
        // Reports get the loaded schema under "slSchema" and the factory bean under "slFactory".
        assertSame(schema, parameters.get("slSchema"));
        assertSame(WebContext.CTX.getBean("semanticLayerFactory"), parameters.get("slFactory"));
        assertEquals(Boolean.TRUE, parameters.get("LEAVE_ORIGINAL_CASE_FOR_IDS"));

        // The bundle gives the label the domain's bundle holds, which differs from the group's id.
        assertEquals("Client", service.getBundles().getMessage("customer.label", null, Locale.ROOT));
        // The service holds a connection that has to be released after use.
        service.closeConnection();
    }

    /** A security file that can't be read stops every load of the schema. */
    @Test
    void unreadableSecurityFileStopsEveryLoad() throws Exception {
        SemanticLayerDataSourceImpl domain = (SemanticLayerDataSourceImpl) WebContext.domain();
        FileResourceImpl security = new FileResourceImpl();
        security.setData("not a security file".getBytes(StandardCharsets.UTF_8));
        domain.setSecurityFile(security);
        SemanticLayerDataSourceService service = (SemanticLayerDataSourceService) WebContext.CTX.getBean("engineService", EngineService.class)
                .createDataSourceService(domain);
        // Checked twice so a failed first load can't leave a schema behind that the second call
        // would return without an error.
        assertThrows(Exception.class, service::getSchema);
        assertThrows(Exception.class, service::getSchema);
    }
}
