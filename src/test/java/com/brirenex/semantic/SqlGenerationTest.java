/*
 * Runs semantic-layer data sets against the shop schema and checks both the SQL text the generator
 * writes and the rows the database returns. Each test resolves a data set from items through the
 * schema and calls resolveReferencesEntry to get the runnable set. It then adjusts that set (sort,
 * limit, filter, group, parameters or generator factory) and reads it back with the sql and rows
 * helpers shared from DomainQueryTest. Two tests build variant schemas by string replacement on
 * schema XML and must bind the "shop" data source id themselves before querying. Where the query
 * sets no order, the test sorts the rows itself so the assertions don't depend on the database's
 * row order.
 */
package com.brirenex.semantic;

import static com.brirenex.semantic.DomainQueryTest.items;
import static com.brirenex.semantic.DomainQueryTest.rows;
import static com.brirenex.semantic.DomainQueryTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.SQLGenerator;
import com.brirenex.commons.semantic.dsimpl.SQLGeneratorFactoryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The SQL generator of the database (H2 here) writes sorting and the row limit; a query resource takes $P{} parameters. */
class SqlGenerationTest {

    @Test
    void sortedAndLimited() throws Exception {
        SchemaImpl schema = SemanticContext.shopSchema();
        AbstractSemanticLayerDataSet ds = schema.resolveDataSet(items("name", "amount"));
        // The limit is set on the unresolved set, yet the assertion below expects "limit 2" in the
        // resolved set's SQL, so it must carry through resolveReferencesEntry.
        ds.setMaxRows(2);
        AbstractSemanticLayerDataSet resolved = ds.resolveReferencesEntry();
        // Index 1 is the amount column, following the order of items("name", "amount"); false
        // gives the descending order that puts 7.50 before 5.00 in the expected rows.
        resolved.addSortOrder(resolved.getResultSetColumnList().get(1).getName(), false);
        String sql = sql(resolved);
        assertTrue(sql.contains("order by") && sql.contains("limit 2"), sql);
        // Descending by amount and cut at two rows leaves the two largest amounts, 7.50 and 5.00,
        // which both belong to Ann.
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
        // The SQL must carry the same five-quote literal the filter was given; a literal that
        // ended early would leave the rest of the text as stray SQL.
        assertTrue(sql(resolved).contains("'''''Ann'"), sql(resolved));
        // No customer's name holds those quotes, so an empty result shows the whole literal was
        // compared as one value and not cut down to a plain match on Ann.
        assertEquals(Collections.emptyList(), rows(resolved));
    }

    @Test
    void queryResourceTakesParameters() throws Exception {
        SchemaImpl schema = SemanticContext.shopSchema();
        // cityCustomer is backed by a query resource whose SQL takes the $P{} parameter filled in
        // below.
        AbstractSemanticLayerDataSet ds = schema.resolveDataSet(items("cityCustomer"));
        AbstractSemanticLayerDataSet resolved = ds.resolveReferencesEntry();
        // Values are set on the resolved set, the one that runs the query; the key "city" names
        // the parameter, and Rome should leave only Bob.
        resolved.setParameterValues(Collections.singletonMap("city", "Rome"));
        assertEquals(Arrays.asList(Arrays.asList("Bob")), rows(resolved));
    }

    /** A Boolean item and row/column union SQL take the templates of wrapBooleanExpression and addNULLPlaceHolder. */
    @Test
    void booleanItemAndUnionUseTemplates() throws Exception {
        SchemaImpl schema = SemanticContext.shopSchema();
        // The query sets no order, so the rows are sorted by amount below before comparing.
        List<List<Object>> flags = rows(schema.resolveDataSet(items("amount", "bigOrder")).resolveReferencesEntry());
        flags.sort((a, b) -> ((BigDecimal) a.get(0)).compareTo((BigDecimal) b.get(0)));
        // bigOrder comes out as a real Boolean per row: false for the two smaller amounts and true
        // for the two larger.
        assertEquals(Arrays.asList(Arrays.asList(new BigDecimal("1.00"), false), Arrays.asList(new BigDecimal("3.25"), false),
                Arrays.asList(new BigDecimal("5.00"), true), Arrays.asList(new BigDecimal("7.50"), true)), flags);

        AbstractSemanticLayerDataSet union = schema.resolveDataSet(items("city")).resolveReferencesEntry();
        // A row group on city makes the data set produce union SQL, which fills columns with the
        // null placeholder template.
        union.addGroup(union.getResultSetColumnList().get(0).getName(), true, GroupDefinition.GroupOrientation.ROW_GROUP);
        // Compared as sets because the union gives no fixed order; the null row is the union's
        // extra row with the placeholder in the city column.
        assertEquals(new HashSet<List<Object>>(Arrays.asList(Arrays.asList("Oslo"), Arrays.asList("Rome"), Arrays.asList((Object) null))),
                new HashSet<List<Object>>(rows(union)));
    }

    /**
     * A $X{} clause of a query resource sits in the FROM clause, also in union SQL, not wrapped as a select-list
     * expression, which a database without boolean values refuses (Oracle's generator here).
     */
    @Test
    void queryResourceTakesClauses() throws Exception {
        // The map is keyed by the database name, so the H2 test database gets the Oracle
        // generator's SQL.
        SQLGeneratorFactoryImpl oracle = new SQLGeneratorFactoryImpl();
        oracle.setGeneratorMap(Collections.singletonMap("H2", SemanticContext.CTX.getBean("oracleSQLGenerator", SQLGenerator.class)));
        // Runs once with plain SQL and once with union SQL, since the $X{} clause must be placed
        // correctly in both.
        for (boolean union : new boolean[] {false, true}) {
            // Cast because setSqlGeneratorFactory is called on the JDBC data set.
            JdbcBaseDataSet resolved = (JdbcBaseDataSet) SemanticContext.shopSchema().resolveDataSet(items("citiesCustomer")).resolveReferencesEntry();
            if (union) {
                resolved.addGroup(resolved.getResultSetColumnList().get(0).getName(), true, GroupDefinition.GroupOrientation.ROW_GROUP);
            }
            // Set after the group is added and before sql() and rows() generate the query, so both
            // use the Oracle generator.
            resolved.setSqlGeneratorFactory(oracle);
            // "cities" takes a list, which the $X{} clause expands; Paris matches no row in the
            // expected results.
            resolved.setParameterValues(Collections.singletonMap("cities", Arrays.asList("Rome", "Paris")));
            // A wrapped select-list expression would show up as "case when", so its absence shows
            // the clause stayed in the FROM clause.
            assertTrue(!sql(resolved).contains("case when"), sql(resolved));
            // contains rather than equals, because the union pass adds a row beside Bob's.
            assertTrue(rows(resolved).contains(Arrays.asList("Bob")));
        }
    }

    /**
     * percentRatio, the date matches, if, case and cast take SQL templates as the in-memory engine means them (they were
     * written as "a null b" or under their DomEL names, which the database refuses); cast to Integer drops the fraction.
     */
    @Test
    void domelFunctionsUseTemplates() throws Exception {
        // Inserts three items before bigOrder and their three computed fields before products.ID,
        // using cast, if and case in the data set expressions.
        String xml = SemanticContext.resource("shop-schema.xml")
                .replace("<item id=\"bigOrder\"", "<item id=\"share\" resourceId=\"joined.orders.SHARE\"/><item id=\"size\" resourceId=\"joined.orders.SIZE\"/>"
                        + "<item id=\"zone\" resourceId=\"joined.customers.ZONE\"/><item id=\"bigOrder\"")
                .replace("<field id=\"products.ID\"", "<field id=\"orders.SHARE\" type=\"java.lang.Integer\" dataSetExpression=\"cast(orders.AMOUNT % 8, 'Integer')\"/>"
                        + "<field id=\"orders.SIZE\" type=\"java.lang.String\" dataSetExpression=\"if(orders.AMOUNT &gt; 4, 'big', 'small')\"/>"
                        + "<field id=\"customers.ZONE\" type=\"java.lang.String\" dataSetExpression=\"case(customers.CITY, 'Rome', 'south', 'Oslo', 'north', '?')\"/>"
                        + "<field id=\"products.ID\"");
        SchemaImpl schema = (SchemaImpl) SemanticContext.factory().getSchemaFromXML(xml);
        // A schema parsed from XML has no data source bound, so the id "shop" is mapped to the
        // test data source here.
        schema.setDatasources(Collections.singletonMap("shop", new ResourceReference(SemanticContext.shopDataSource())));
        AbstractSemanticLayerDataSet ds = schema.resolveDataSet(items("name", "share", "size", "zone"));
        // Chains every date-match function on orderDate, so each one's SQL template must be
        // accepted by the database for any row to come back.
        ds.setFilterString(schema.translateFilter("betweenDates(orderDate, d'2024-01-05', d'2024-02-03') and not equalsDate(orderDate, d'2024-02-01')"
                + " and isOnOrAfterDate(orderDate, d'2024-01-05') and isOnOrBeforeDate(orderDate, d'2024-02-03')"
                + " and afterDate(orderDate, d'2024-01-01') and beforeDate(orderDate, d'2024-03-01')"));
        List<List<Object>> rows = rows(ds.resolveReferencesEntry());
        // The query sets no order, so rows are sorted by name.
        rows.sort((a, b) -> ((String) a.get(0)).compareTo((String) b.get(0)));
        // Shares come back as Integer, without a fraction; size follows AMOUNT > 4, and zone
        // follows the customer's city, Oslo to north and Rome to south.
        assertEquals(Arrays.asList(Arrays.asList("Ann", 62, "big", "north"), Arrays.asList("Bob", 40, "small", "south")), rows);
    }

    /** Two declared joins to one table (a join list in schema version 1.0) both make its join condition. */
    @Test
    void joinsToOneTableAreCombined() throws Exception {
        // Lowers the schema version to 1.0 and adds a second customers-to-orders join with the
        // condition orders.AMOUNT > 2 beside the one already there.
        String xml = SemanticContext.resource("shop-schema-12.xml").replace("<schema version=\"1.2\">", "<schema version=\"1.0\">")
                .replace("<join left=\"orders\"", "<join left=\"customers\" right=\"orders\" type=\"inner\" expr=\"orders.AMOUNT &gt; 2\" weight=\"1\"/><join left=\"orders\"");
        SchemaImpl schema = (SchemaImpl) SemanticContext.factory().getSchemaFromXML(xml);
        schema.setDatasources(Collections.singletonMap("shop", new ResourceReference(SemanticContext.shopDataSource())));
        List<List<Object>> rows = rows(schema.resolveDataSet(items("name", "product")).resolveReferencesEntry());
        // Sorts by name and product joined into one string, since the query gives no order.
        rows.sort((a, b) -> (a.get(0) + "" + a.get(1)).compareTo(b.get(0) + "" + b.get(1)));
        // The expected rows show both join conditions applied together.
        assertEquals(Arrays.asList(Arrays.asList("Ann", "Jam"), Arrays.asList("Ann", "Tea"), Arrays.asList("Bob", "Tea")), rows);
    }
}
