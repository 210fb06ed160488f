/*
 * Reads a stored domain query from XML against the shop schema and runs its items with its filter.
 * It then writes the query back to XML and reads it again, checking that the filter, fields, group
 * and sort survive the round trip.
 */
package com.brirenex.semantic;

import static com.brirenex.semantic.DomainQueryTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.impl.SchemaImpl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A domain query read from XML, run over the schema and written back. */
class DomainQueryXmlTest {

    @Test
    void queryXmlRuns() throws Exception {
        SchemaImpl schema = SemanticContext.shopSchema();
        Query query = SemanticContext.factory().getQueryFromXML(SemanticContext.resource("shop-query.xml"), schema);
        List<Item> items = query.getPresentationObjects();
        assertEquals("customer.name", items.get(0).getFullId());
        assertEquals("sales.amount", items.get(1).getFullId());

        AbstractSemanticLayerDataSet ds = schema.resolveDataSet(items);
        // The query filter names domain items; translateFilter rewrites it for the data set before
        // the SQL is built.
        ds.setFilterString(schema.translateFilter(query.getQueryFilterString()));
        List<List<Object>> rows = rows(ds.resolveReferencesEntry());
        // Sorting by amount fixes the order of the two rows that pass the filter.
        rows.sort((a, b) -> ((BigDecimal) a.get(1)).compareTo((BigDecimal) b.get(1)));
        assertEquals(Arrays.asList(Arrays.asList("Ann", new BigDecimal("5.00")), Arrays.asList("Ann", new BigDecimal("7.50"))), rows);

        String xml = SemanticContext.factory().getXMLFromQuery(query);
        // The XML written back must read into a query with the same filter and fields as the
        // original.
        Query again = SemanticContext.factory().getQueryFromXML(xml, schema);
        assertEquals(query.getQueryFilterString(), again.getQueryFilterString());
        assertEquals(2, again.getQueryFields().size());
        assertEquals("sales.amount", again.getQueryFields().get(1).getId());
        // its group and sort, read from the stored XML and again from the XML written back
        for (Query q : Arrays.asList(query, again)) {
            // Column name and direction are joined into one string, so one assertion covers both.
            assertEquals("customer.name true", q.getGroupList().get(0).getColumnName() + " " + q.getGroupList().get(0).isAscending());
            assertEquals("sales.amount false", q.getSortList().get(0).getColumnName() + " " + q.getSortList().get(0).isAscending());
        }
    }
}
