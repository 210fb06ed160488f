package com.brirenex.semantic;

import static com.brirenex.semantic.DomainQueryTest.items;
import static com.brirenex.semantic.DomainQueryTest.rows;
import static com.brirenex.semantic.DomainQueryTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.impl.SchemaImpl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** S4: the SQL generator of the database (H2 here) writes sorting and the row limit; a query resource takes $P{} parameters. */
class SqlGenerationTest {

    @Test
    void sortedAndLimited() throws Exception {
        SchemaImpl schema = SemanticContext.shopSchema();
        AbstractSemanticLayerDataSet ds = schema.resolveDataSet(items("name", "amount"));
        ds.setMaxRows(2);
        AbstractSemanticLayerDataSet resolved = ds.resolveReferencesEntry();
        resolved.addSortOrder(resolved.getResultSetColumnList().get(1).getName(), false);
        String sql = sql(resolved);
        assertTrue(sql.contains("order by") && sql.contains("limit 2"), sql);
        assertEquals(Arrays.asList(Arrays.asList("Ann", new BigDecimal("7.50")), Arrays.asList("Ann", new BigDecimal("5.00"))),
                rows(resolved));
    }

    /** Quotes in a string value are all doubled, also two at its start (one used to stay single and end the literal). */
    @Test
    void quotesInValuesAreEscaped() throws Exception {
        SchemaImpl schema = SemanticContext.shopSchema();
        AbstractSemanticLayerDataSet ds = schema.resolveDataSet(items("name", "city"));
        ds.setFilterString(schema.translateFilter("name == '''''Ann'"));
        AbstractSemanticLayerDataSet resolved = ds.resolveReferencesEntry();
        assertTrue(sql(resolved).contains("'''''Ann'"), sql(resolved));
        assertEquals(Collections.emptyList(), rows(resolved));
    }

    @Test
    void queryResourceTakesParameters() throws Exception {
        SchemaImpl schema = SemanticContext.shopSchema();
        AbstractSemanticLayerDataSet ds = schema.resolveDataSet(items("cityCustomer"));
        AbstractSemanticLayerDataSet resolved = ds.resolveReferencesEntry();
        resolved.setParameterValues(Collections.singletonMap("city", "Rome"));
        assertEquals(Arrays.asList(Arrays.asList("Bob")), rows(resolved));
    }
}
