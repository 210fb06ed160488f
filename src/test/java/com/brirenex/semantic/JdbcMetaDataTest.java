/*
 * Reads metadata from the H2 shop database through the metadata factory bean. Tables appear as
 * sub-levels of the root, each a lazy level whose columns exist only after load, and foreign keys
 * between loaded tables become relations. Another test reads one named schema, and a third checks
 * two SQL escaping strategy beans.
 */
package com.brirenex.semantic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLazyLevel;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.MetaRelation;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.BaseJdbcMetaDataFactoryImpl;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.JdbcMetaDataImpl;
import com.brirenex.jasperserver.api.metadata.jdbc.SqlEscapingStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tables, columns and foreign keys read from the database, and the SQL escaping of names per database. */
class JdbcMetaDataTest {

    @Test
    void tablesColumnsAndRelations() throws Exception {
        MetaDataFactoryFactory factories = SemanticContext.CTX.getBean(MetaDataFactoryFactory.class);
        MetaData md = factories.getMetaData(SemanticContext.shopDataSource(), Collections.emptyMap());
        List<String> tables = new ArrayList<String>();
        for (MetaLevel table : md.getRootLevel().getSubLevels()) {
            tables.add(table.getId());
        }
        // Other tables may exist in the database, so only containment is checked.
        assertTrue(tables.containsAll(List.of("CUSTOMERS", "ORDERS", "PRODUCTS")), tables.toString());

        MetaLazyLevel orders = (MetaLazyLevel) md.getEntityById("ORDERS");
        // Before load, the lazy level has no item list at all.
        assertNull(orders.getItems());
        orders.load();
        // Columns are found by their database name; the item id is the table id, a dot and the
        // column name.
        MetaItem amount = orders.getItemByProperty("fieldDbName", "AMOUNT", true);
        assertEquals("ORDERS.AMOUNT", amount.getId());
        assertEquals("java.math.BigDecimal", amount.getProperty("JavaType"));

        List<MetaLevel> all = new ArrayList<MetaLevel>();
        for (String id : List.of("CUSTOMERS", "ORDERS", "PRODUCTS")) {
            MetaLazyLevel t = (MetaLazyLevel) md.getEntityById(id);
            // ORDERS was loaded above, so load is called only for tables that are not yet loaded.
            if (!t.isLoaded()) {
                t.load();
            }
            all.add(t);
        }
        // The factory is looked up by the data source's class, and the cast assumes it is the JDBC
        // implementation.
        BaseJdbcMetaDataFactoryImpl jdbc = (BaseJdbcMetaDataFactoryImpl) factories.getMetaDataFactory(SemanticContext.shopDataSource().getClass());
        List<String> joins = new ArrayList<String>();
        for (Object o : jdbc.buildRelations(all, (JdbcMetaDataImpl) md)) {
            MetaRelation r = (MetaRelation) o;
            joins.add(r.getLeftEntity().getId() + "=" + r.getRightEntity().getId());
        }
        // Relation order is not relied on, so the strings are sorted before comparing.
        Collections.sort(joins);
        assertEquals(List.of("CUSTOMERS.ID=ORDERS.CUSTOMER_ID", "PRODUCTS.ID=ORDERS.PRODUCT_ID"), joins);
    }

    /** Tables read from one named schema load their columns under their plain names. */
    @Test
    void columnsOfTablesInASchema() throws Exception {
        MetaData md = SemanticContext.CTX.getBean(MetaDataFactoryFactory.class)
                .getMetaData(SemanticContext.shopDataSource(), Collections.singletonMap("SCHEMA", "PUBLIC"));
        MetaLazyLevel orders = (MetaLazyLevel) md.getEntityById("ORDERS");
        assertEquals("PUBLIC", orders.getProperty("SCHEMA"));
        orders.load();
        assertEquals("ORDERS.AMOUNT", orders.getItemByProperty("fieldDbName", "AMOUNT", true).getId());
    }

    @Test
    void escapingPerDatabase() {
        SqlEscapingStrategy mySql = SemanticContext.CTX.getBean("mySqlEscapingStrategy", SqlEscapingStrategy.class);
        SqlEscapingStrategy msSql = SemanticContext.CTX.getBean("msSqlEscapingStrategy", SqlEscapingStrategy.class);
        // The two beans escape differently: one puts a backslash before the percent sign, the
        // other wraps the quote and the question mark in brackets.
        assertEquals("50\\%", mySql.sqlEscape(null, "50%"));
        assertEquals("a[']b[?]", msSql.sqlEscape(null, "a'b?"));
    }
}
