/*
 * Exercises the domain validator in three modes: full, checking the schema against the database;
 * structure only; and schema against a security definition. It also exercises DomainDependents,
 * which diffs two schemas and refuses changes that saved resources depend on. Failures arrive as a
 * tree of DomainValidateException, and leaves flattens that tree so tests can count the failures
 * and cast them to their concrete types. The dependency test saves a topic through the topic
 * wizard's action and deletes it in a finally block.
 */
package com.brirenex.web;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.commons.semantic.validate.DomainDependents;
import com.brirenex.commons.semantic.validate.DomainValidateException;
import com.brirenex.commons.semantic.validate.DomainValidator;
import com.brirenex.commons.semantic.validate.MissingDatabaseEntity;
import com.brirenex.commons.semantic.validate.MissingResourceException;
import com.brirenex.commons.semantic.validate.MissingSecuredObject;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.ji.semantic.action.QueryBuilderAction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.webflow.test.MockRequestContext;

/** Domain validation (full with the database, structure only, security) and dependents' view of a change. */
class DomainValidationTest {

    static final DomainValidator VALIDATOR = WebContext.CTX.getBean("domainValidator", DomainValidator.class);
    static final SemanticLayerFactory FACTORY = WebContext.CTX.getBean("semanticLayerFactory", SemanticLayerFactory.class);

    /** The leaves of the exception tree, in order. */
    static List<DomainValidateException> leaves(DomainValidateException e) {
        List<DomainValidateException> leaves = new ArrayList<DomainValidateException>();
        // A node with a null or empty series is a leaf; otherwise its children are walked
        // depth-first in their order, so for a root with children A and B, where B holds C and D,
        // the result is A, C, D.
        if (e.getExceptionSeries() == null || e.getExceptionSeries().isEmpty()) {
            leaves.add(e);
        } else {
            for (DomainValidateException child : e.getExceptionSeries()) {
                leaves.addAll(leaves(child));
            }
        }
        return leaves;
    }

    @Test
    void fullValidationChecksSchemaAgainstDatabase() throws Exception {
        // The stored shop domain passes every check.
        assertDoesNotThrow(() -> VALIDATOR.validate(WebContext.domain()));

        SemanticLayerDataSourceImpl broken = WebContext.shopDomain();
        FileResourceImpl schema = new FileResourceImpl();
        schema.setName("broken-schema.xml");
        schema.setData(WebContext.text("broken-schema.xml").getBytes(StandardCharsets.UTF_8));
        // The broken schema is set inline as file data on a copy of the shop domain, without being
        // saved to the repository.
        broken.setSchema(schema);
        // Two leaves: the schema check reports first and the database check second, which fixes
        // the indexes used below.
        List<DomainValidateException> errors = leaves(assertThrows(DomainValidateException.class, () -> VALIDATOR.validate(broken)));
        assertEquals(2, errors.size());
        MissingResourceException missingResource = (MissingResourceException) errors.get(0);
        assertEquals("customer.city", missingResource.getReferencingObjectId());
        assertEquals("joined.customers.TOWN", missingResource.getMissingResourceId());
        MissingDatabaseEntity missingColumn = (MissingDatabaseEntity) errors.get(1);
        // The broken schema maps a column EMAIL that the CUSTOMERS table lacks.
        assertEquals(Arrays.asList("shop", "CUSTOMERS", "EMAIL"),
                Arrays.asList(missingColumn.getDatasourceId(), missingColumn.getTableName(), missingColumn.getFieldName()));
    }

    @Test
    void structureAndSecurityChecksNeedNoDatabase() throws Exception {
        Schema broken = FACTORY.getSchemaFromXML(WebContext.text("broken-schema.xml"));
        // With a null String as the second argument, only the structure is checked, so the missing
        // column goes unreported and a single missing resource remains.
        List<DomainValidateException> errors = leaves(assertThrows(DomainValidateException.class, () -> VALIDATOR.validate(broken, (String) null)));
        assertEquals(1, errors.size());
        assertEquals(MissingResourceException.class, errors.get(0).getClass());

        Schema schema = FACTORY.getSchemaFromXML(WebContext.text("shop-schema.xml"));
        assertDoesNotThrow(() -> VALIDATOR.validate(schema, FACTORY.getSecurityDefinitionFromXML(WebContext.text("shop-security.xml"))));
        // Points a secured resource id at "returns", which the schema doesn't have.
        String unknownResource = WebContext.text("shop-security.xml").replace("resourceId=\"joined\"", "resourceId=\"returns\"");
        errors = leaves(assertThrows(DomainValidateException.class,
                () -> VALIDATOR.validate(schema, FACTORY.getSecurityDefinitionFromXML(unknownResource))));
        assertEquals(1, errors.size());
        assertEquals("returns", ((MissingSecuredObject) errors.get(0)).getObjectId());
    }

    @Test
    void dependentsSeeDeletedItems() throws Exception {
        DomainDependents dependents = WebContext.CTX.getBean("domainDependents", DomainDependents.class);
        Schema existing = FACTORY.getSchemaFromXML(WebContext.text("shop-schema.xml"));
        Schema changed = FACTORY.getSchemaFromXML(WebContext.text("shop-schema-without-city.xml"));
        Map<String, List<Field>> diff = dependents.domainDiff(changed, existing);
        List<String> deleted = new ArrayList<String>();
        // The diff is keyed by change kind, and each entry holds the fields under their
        // group-qualified names.
        for (Field f : diff.get("deleted")) {
            deleted.add(f.getName());
        }
        assertEquals(Arrays.asList("customer.city"), deleted);

        // a topic saved with the city item uses it, so the change is refused
        QueryBuilderAction topicWizard = WebContext.CTX.getBean("queryBuilderAction", QueryBuilderAction.class);
        // Builds the request for the topic wizard's flow; flow-scope values must be set in this
        // order, with staging turned off before processParameters reads the request.
        MockRequestContext context = WebContext.topicWizardRequest();
        topicWizard.initAction(context);
        context.getFlowScope().put("stagingEnabled", false);
        topicWizard.processParameters(context);
        // Label and location decide the saved topic's URI, checked below as /domains/Cities.
        context.getFlowScope().put(QueryBuilderAction.SL_REPORT_UNIT_LABEL, "Cities");
        context.getFlowScope().put(QueryBuilderAction.SL_REPORT_UNIT_LOCATION, "/domains");
        topicWizard.save(context);
        assertEquals("/domains/Cities", context.getExternalContext().getSessionMap().get(QueryBuilderAction.SL_REPORT_URI));
        DomainValidateException e;
        // The topic is deleted even if the check fails, so later tests never see a resource that
        // depends on customer.city.
        try {
            e = assertThrows(DomainValidateException.class, () -> dependents.checkDependencies(diff, WebContext.DOMAIN_URI));
        } finally {
            WebContext.repository().deleteResource(null, "/domains/Cities");
        }
        List<DomainValidateException> uses = leaves(e);
        assertEquals(1, uses.size());
        // The message names the item and the resource that uses it.
        assertEquals("Item customer.city is used by /domains/Cities", uses.get(0).getMessage());
    }

    @Test
    void dependentsSeeChangeToUngroupedItems() throws Exception {
        DomainDependents dependents = WebContext.CTX.getBean("domainDependents", DomainDependents.class);
        String xml = WebContext.text("shop-schema.xml");
        // Replaces everything from <itemGroups> up to <resources> with a flat <items> section
        // holding only name, so the schema has no groups.
        Schema ungrouped = FACTORY.getSchemaFromXML(xml.substring(0, xml.indexOf("<itemGroups>"))
                + "<items><item id=\"name\" label=\"Name\" resourceId=\"joined.customers.NAME\"/></items>"
                + xml.substring(xml.indexOf("<resources>")));
        Map<String, List<Field>> diff = dependents.domainDiff(ungrouped, FACTORY.getSchemaFromXML(xml));
        // The ungrouped item shows as added under its bare id, and five fields of the grouped
        // original show as deleted.
        assertEquals("name", diff.get("added").get(0).getName());
        assertEquals(5, diff.get("deleted").size());
    }
}
