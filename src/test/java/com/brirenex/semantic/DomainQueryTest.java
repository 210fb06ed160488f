/*
 * Runs domain queries over the shop schema against the H2 database. Items are named by id, the
 * schema resolves them to one data set and joins tables as needed, and the rows are read through
 * the data set's iterator. Each data set is passed through resolveReferencesEntry before it is
 * read or its SQL is inspected. The static helpers items and rows are shared with other tests in
 * the package. Database row order is not relied on, so rows are sorted before they are compared.
 */
package com.brirenex.semantic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.impl.ItemImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Items resolved to one data set (over joins), its SQL run over JDBC. */
class DomainQueryTest {

    /**
     * Makes bare items that carry only an id; the schema matches them to its presentation objects
     * by that id.
     */
    static List<Item> items(String... ids) {
        List<Item> items = new ArrayList<Item>();
        for (String id : ids) {
            ItemImpl item = new ItemImpl();
            item.setId(id);
            items.add(item);
        }
        return items;
    }

    /**
     * Reads every row into a list in column order, taking the column count from the iterator on
     * each row. The iterator is closed even when a read throws.
     */
    static List<List<Object>> rows(AbstractSemanticLayerDataSet ds) throws Exception {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        DataSetIterator it = ds.getIterator();
        try {
            while (it.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int i = 0; i < it.getColumnInfoList().size(); i++) {
                    row.add(it.getObject(i));
                }
                rows.add(row);
            }
        } finally {
            it.close();
        }
        return rows;
    }

    /**
     * Works only for data sets resolved over JDBC; for any other kind the cast throws.
     */
    static String sql(AbstractSemanticLayerDataSet resolved) {
        return ((JdbcBaseDataSet) resolved).getQueryDataSet().getQuery();
    }

    /** The distinct values of an item (a value list) and of an item narrowed by a search word. */
    @Test
    void valueListOfItem() throws Exception {
        SchemaImpl schema = SemanticContext.shopSchema();
        // With no comparison and no value, resolveValueDataSet gives the distinct values of the
        // item. The second call keeps only the cities that start with Ro.
        List<List<Object>> cities = rows(schema.resolveValueDataSet("city", null, null).resolveReferencesEntry());
        cities.sort((a, b) -> ((String) a.get(0)).compareTo((String) b.get(0)));
        assertEquals(Arrays.asList(Arrays.asList("Oslo"), Arrays.asList("Rome")), cities);
        assertEquals(Arrays.asList(Arrays.asList("Rome")),
                rows(schema.resolveValueDataSet("city", "startsWith", "Ro").resolveReferencesEntry()));
    }

    /** A derived schema sees the base schema's items and keeps its own items to itself. */
    @Test
    void derivedSchema() throws Exception {
        SchemaImpl schema = SemanticContext.shopSchema();
        SchemaImpl derived = schema.createDerivedSchema();
        ItemImpl buyer = new ItemImpl();
        buyer.setId("buyer");
        // buyer exists only in the derived schema and points at the NAME column of the joined
        // customers data set.
        buyer.setResourceId("joined.customers.NAME");
        derived.setItems(Arrays.asList(buyer));
        // The derived schema finds the base item name, while the base schema does not see buyer.
        assertTrue(derived.getPresentationObjectById("name") != null);
        assertTrue(schema.getPresentationObjectById("buyer") == null);
        List<List<Object>> rows = rows(derived.resolveDataSet(items("buyer", "city")).resolveReferencesEntry());
        rows.sort((a, b) -> ((String) a.get(0)).compareTo((String) b.get(0)));
        assertEquals(Arrays.asList(Arrays.asList("Ann", "Oslo"), Arrays.asList("Bob", "Rome"), Arrays.asList("Cid", "Oslo")), rows);
    }

    /** A derived schema gives the value list of a query resource's item. */
    @Test
    void derivedSchemaValueListOfQueryItem() throws Exception {
        SchemaImpl derived = SemanticContext.shopSchema().createDerivedSchema();
        AbstractSemanticLayerDataSet values = derived.resolveValueDataSet("cityCustomer", null, null).resolveReferencesEntry();
        // The query behind cityCustomer takes a city parameter; with Rome it gives one customer.
        values.setParameterValues(Collections.singletonMap("city", "Rome"));
        assertEquals(Arrays.asList(Arrays.asList("Bob")), rows(values));
    }

    /** The table aliases of a resolved joined data set. */
    @Test
    void tableAliasesOfResolvedDataSet() throws Exception {
        SchemaImpl schema = SemanticContext.shopSchema();
        JdbcBaseDataSet resolved = (JdbcBaseDataSet) schema.resolveDataSet(items("name", "product")).resolveReferencesEntry();
        // A customer name and a product name can only meet through orders, so all three table
        // aliases appear.
        assertEquals(new HashSet<String>(Arrays.asList("customers", "orders", "products")), new HashSet<String>(resolved.getTableAliases()));
    }

    /**
     * Items of two tables linked only through a third are joined through it (join paths, and for schema
     * version 1.2 the minimum Steiner tree over the table references); items of one table join nothing.
     */
    @Test
    void joinPathThroughUnselectedTable() throws Exception {
        for (String schemaXml : Arrays.asList("shop-schema.xml", "shop-schema-12.xml")) {
            SchemaImpl schema = SemanticContext.shopSchema(schemaXml);
            AbstractSemanticLayerDataSet resolved = schema.resolveDataSet(items("name", "product")).resolveReferencesEntry();
            // The SQL must go through ORDERS even though none of its items was asked for. The SQL
            // text is the failure message.
            assertTrue(sql(resolved).contains("\"ORDERS\""), sql(resolved));
            List<List<Object>> rows = rows(resolved);
            // Rows are ordered by name and product text so that the expected list is stable.
            rows.sort((a, b) -> (a.get(0) + "" + a.get(1)).compareTo(b.get(0) + "" + b.get(1)));
            assertEquals(Arrays.asList(Arrays.asList("Ann", "Jam"), Arrays.asList("Ann", "Tea"),
                    Arrays.asList("Bob", "Tea"), Arrays.asList("Cid", "Jam")), rows, schemaXml);
        }
        SchemaImpl schema = SemanticContext.shopSchema();
        AbstractSemanticLayerDataSet single = schema.resolveDataSet(items("name", "city")).resolveReferencesEntry();
        // Both items come from the customers table, so the SQL has no join and each of the three
        // customers gives one row.
        assertTrue(!sql(single).contains("join"), sql(single));
        assertEquals(3, rows(single).size());
    }

    /** A data set reference with its own joined data sets (over the customers table) joins each of them once. */
    @Test
    void dataSetReferenceWithJoinedDataSets() throws Exception {
        // Turns the joined table into a data set reference to customers by replacing text in the
        // schema XML. String.replace leaves the text unchanged if these exact strings are absent.
        String xml = SemanticContext.resource("shop-schema.xml")
                .replace("<jdbcTable id=\"joined\" datasourceId=\"shop\" datasourceTableName=\"CUSTOMERS\">", "<dataSetRef id=\"joined\" referenceId=\"customers\">")
                .replace("</jdbcTable>\n    <jdbcQuery id=\"cityCustomers\"", "</dataSetRef>\n    <jdbcQuery id=\"cityCustomers\"");
        SchemaImpl schema = (SchemaImpl) SemanticContext.factory().getSchemaFromXML(xml);
        // A schema read by hand needs its data source map set, just as shopSchema sets it.
        schema.setDatasources(Collections.singletonMap("shop", new ResourceReference(SemanticContext.shopDataSource())));
        List<List<Object>> rows = rows(schema.resolveDataSet(items("name", "product")).resolveReferencesEntry());
        rows.sort((a, b) -> (a.get(0) + "" + a.get(1)).compareTo(b.get(0) + "" + b.get(1)));
        assertEquals(Arrays.asList(Arrays.asList("Ann", "Jam"), Arrays.asList("Ann", "Tea"),
                Arrays.asList("Bob", "Tea"), Arrays.asList("Cid", "Jam")), rows);
    }
}
