/*
 * Takes the domain data source form's validator bean and checks that a valid domain gives no
 * errors. It then saves a schema file with a broken item and a domain that points to it, and
 * checks the single field error reported for that schema. Both resources go into the repository,
 * because the validator loads the domain's schema through the repository.
 */
package com.brirenex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

/** The domain data source form's validator loads the domain's schema and reports what fails. */
class DomainFormValidatorTest {

    static final Validator VALIDATOR = WebContext.CTX.getBean("semanticLayerDataSourceValidator", Validator.class);

    /**
     * Each call uses a new, empty binding result named "dataResource", so errors from earlier
     * calls never add up.
     */
    static MapBindingResult validate(SemanticLayerDataSource domain) {
        MapBindingResult errors = new MapBindingResult(new HashMap<String, Object>(), "dataResource");
        VALIDATOR.validate(domain, errors);
        return errors;
    }

    @Test
    void formValidatorReportsSchemaProblems() {
        assertTrue(VALIDATOR.supports(SemanticLayerDataSource.class));
        // the domain's own schema is loaded (by the domain's URI, not the schema file's)
        assertEquals(0, validate(WebContext.domain()).getErrorCount(), () -> validate(WebContext.domain()).toString());

        FileResourceImpl schema = new FileResourceImpl();
        schema.setParentFolder("/domains");
        schema.setName("broken_schema.xml");
        schema.setFileType("xml");
        schema.setData(WebContext.text("broken-schema.xml").getBytes(StandardCharsets.UTF_8));
        // Saved into /domains so the broken domain can refer to it by URI.
        WebContext.repository().saveResource(null, schema);
        // A fresh copy of the shop domain, renamed so it is saved as a separate resource that
        // points to the broken schema.
        SemanticLayerDataSourceImpl broken = WebContext.shopDomain();
        broken.setName("broken");
        broken.setSchemaReference(schema.getURIString());
        WebContext.repository().saveResource(null, broken);

        MapBindingResult errors = validate(broken);
        // One error, although the schema file also names a missing database column; this validator
        // reports only the schema loading failure.
        assertEquals(1, errors.getErrorCount(), errors::toString);
        FieldError error = errors.getFieldError("semanticLayerDataSource.schema");
        assertEquals("semanticLayerDataSource.schema.exception", error.getCode());
        // The first argument holds the loading failure's message, which names the item and its
        // missing resource id.
        assertEquals("item city with resource id: joined.customers.TOWN does not exist", error.getArguments()[0]);
    }
}
