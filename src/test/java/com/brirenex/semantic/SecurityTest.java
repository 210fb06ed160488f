/*
 * Applies the shop security file to a freshly read schema for a given user. It checks that hidden
 * items vanish from the presentation objects and that rows are filtered by the user's grants. It
 * also checks that a hidden item asked for by id or through its value list yields 0 instead of
 * real amounts. The user is set in the Spring Security context before the schema is secured and
 * cleared after each test, so it does not carry into the next test.
 */
package com.brirenex.semantic;

import static com.brirenex.semantic.DomainQueryTest.items;
import static com.brirenex.semantic.DomainQueryTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolverFactory;
import com.brirenex.commons.semantic.impl.SchemaImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/** The security file hides items and filters rows for the users its grants name. */
class SecurityTest {

    static SchemaImpl securedSchema(String user) throws Exception {
        // The user name set here is what the grants in the security file are matched against.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(user, "pw"));
        SchemaImpl schema = SemanticContext.shopSchema();
        SecurityDefinition def = SemanticContext.factory().getSecurityDefinitionFromXML(SemanticContext.resource("shop-security.xml"));
        // The resolver is built from the parsed definition and attached to this schema only; each
        // call reads a new schema.
        schema.setSecurityResolver(SemanticContext.CTX.getBean(SemanticLayerSecurityResolverFactory.class).newSecurityResolver(def));
        return schema;
    }

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void grantsOfTheUserApply() throws Exception {
        SchemaImpl oslo = securedSchema("oslo");
        // For oslo the grants hide amount but keep orderDate.
        assertNull(oslo.getPresentationObjectsHolder().getPresentationObjectById("amount"));
        assertNotNull(oslo.getPresentationObjectsHolder().getPresentationObjectById("orderDate"));
        List<List<Object>> rows = rows(oslo.resolveDataSet(items("name", "city")).resolveReferencesEntry());
        rows.sort((a, b) -> ((String) a.get(0)).compareTo((String) b.get(0)));
        // Row filtering for oslo keeps only the two customers in Oslo.
        assertEquals(List.of(List.of("Ann", "Oslo"), List.of("Cid", "Oslo")), rows);

        SchemaImpl rome = securedSchema("rome");
        assertNotNull(rome.getPresentationObjectsHolder().getPresentationObjectById("amount"));
        // rome sees amount and all three customers.
        assertEquals(3, rows(rome.resolveDataSet(items("name", "city")).resolveReferencesEntry()).size());
    }

    /** An item the grants hide comes back without its real values when the query asks for it by id. */
    @Test
    void hiddenItemAskedByIdGivesNoRealValues() throws Exception {
        SchemaImpl oslo = securedSchema("oslo");
        List<List<Object>> rows = rows(oslo.resolveDataSet(items("name", "amount")).resolveReferencesEntry());
        rows.sort((a, b) -> ((String) a.get(0)).compareTo((String) b.get(0)));
        // The hidden amount comes back as 0 on each row, while the Oslo row filter still holds.
        assertEquals(List.of(List.of("Ann", 0), List.of("Cid", 0)), rows);
    }

    /** The value list of an item the grants hide gives the stand-in value, not the real ones. */
    @Test
    void hiddenItemValueListGivesNoRealValues() throws Exception {
        SchemaImpl oslo = securedSchema("oslo");
        // The value list collapses to the single value 0.
        assertEquals(Set.of(List.of(0)), new HashSet<>(rows(oslo.resolveValueDataSet("amount", null, null).resolveReferencesEntry())));
    }
}
