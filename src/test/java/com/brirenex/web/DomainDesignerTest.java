/*
 * Builds a domain designer's state by hand (a CUSTOMERS table with two columns, a view with one
 * item and a rule on CITY), turns it into schema XML with DomainSchemaBuilder and parses that XML
 * back. The checks cover the table data set, its filter, its data source id and the item. The
 * parsed schema is then run against the test database to show that the rule acts as the table's
 * filter. The column and metaData helpers produce the metadata objects the designer data needs.
 */
package com.brirenex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.semantic.SchemaHolder;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.impl.ItemGroupImpl;
import com.brirenex.commons.semantic.impl.ItemImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.semantic.rule.expression.ExpressionBuilderFactory;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.ji.semantic.action.DomainDesignerData;
import com.brirenex.ji.semantic.domaindesigner.DomainSchemaBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** What the domain designer holds (chosen table, columns, view and rules) becomes a domain schema. */
class DomainDesignerTest {

    /**
     * Both the id and the "originalId" property take the form "CUSTOMERS.<column>", while "itemId"
     * is the bare column name; the column is only tied to its table afterwards, through
     * setParentLevel.
     */
    static MetaItemImpl column(String name, String javaType) {
        MetaItemImpl item = new MetaItemImpl();
        item.setId("CUSTOMERS." + name);
        item.setLabel(name);
        item.addProperty("originalId", "CUSTOMERS." + name);
        item.addProperty("itemId", name);
        item.addProperty("JavaType", javaType);
        return item;
    }

    /**
     * Places the given tables under a root level and registers each one in the entity map; with no
     * tables it gives empty metadata, which is used for the joined data below.
     */
    static MetaDataImpl metaData(MetaLevel... tables) {
        MetaLevelImpl root = new MetaLevelImpl();
        root.setId("root");
        root.setSubLevels(new ArrayList<MetaLevel>(Arrays.asList(tables)));
        MetaDataImpl md = new MetaDataImpl();
        md.setRootLevel(root);
        for (MetaLevel table : tables) {
            md.addLevelToEntityMap(table);
        }
        return md;
    }

    @Test
    void designerDataBecomesSchema() throws Exception {
        // The "itemId" customers becomes the id of the table data set looked up later, and "table"
        // and "dataSource" give its table name and data source id.
        MetaLevelImpl customers = new MetaLevelImpl();
        customers.setId("CUSTOMERS");
        customers.addProperty("itemId", "customers");
        customers.addProperty("table", "CUSTOMERS");
        customers.addProperty("dataSource", "shop");
        List<MetaItem> columns = new ArrayList<MetaItem>(Arrays.asList(column("NAME", "java.lang.String"), column("CITY", "java.lang.String")));
        // Each column points back to its table level.
        for (MetaItem c : columns) {
            ((MetaItemImpl) c).setParentLevel(customers);
        }
        customers.setItems(columns);

        ItemGroupImpl group = new ItemGroupImpl();
        group.setId("customer");
        group.setLabel("Customer");
        ItemImpl name = new ItemImpl();
        name.setId("name");
        name.setLabel("Name");
        // The resource id is the table's item id plus the column name.
        name.setResourceId("customers.NAME");
        group.addItem(name);

        // A string rule equal to Oslo on CUSTOMERS.CITY, which the parsed schema shows as the
        // filter CITY == 'Oslo'.
        PresentationRule osloOnly = new PresentationRule();
        osloOnly.setFieldId("CUSTOMERS.CITY");
        osloOnly.setDataType("java.lang.String");
        osloOnly.setRuleType("string");
        osloOnly.setComparison("equals");
        osloOnly.setValues(new ArrayList<Object>(Arrays.asList("Oslo")));

        DomainDesignerData data = new DomainDesignerData();
        data.setSelectedData(metaData(customers));
        // Joined data with no tables and an empty "island2joinMap", so the schema gets no joins.
        MetaDataImpl joined = metaData();
        joined.addProperty("island2joinMap", new HashMap());
        data.setJoinedData(joined);
        data.setSelectedView(new ArrayList<Object>(Arrays.asList(group)));
        data.setRules(new ArrayList<PresentationRule>(Arrays.asList(osloOnly)));

        SemanticLayerFactory factory = WebContext.CTX.getBean("semanticLayerFactory", SemanticLayerFactory.class);
        // The builder gets the factory, the rule expression builder factory, an empty SchemaHolder
        // and the designer data.
        DomainSchemaBuilder builder = new DomainSchemaBuilder(factory,
                WebContext.CTX.getBean("ruleExpressionBuilderFactory", ExpressionBuilderFactory.class), new SchemaHolder(), data);
        String xml = builder.createSchemaXml();

        // Parsed back with the same factory, so the checks see what a saved domain would load.
        SchemaImpl schema = (SchemaImpl) factory.getSchemaFromXML(xml);
        JdbcTableDataSet table = (JdbcTableDataSet) schema.getResourceObjectById("customers");
        assertEquals("CUSTOMERS", table.getDatasourceTableName());
        assertEquals("CITY == 'Oslo'", table.getFilterString());
        assertEquals("shop", table.getDatasourceId());
        assertEquals("name", ((ItemImpl) schema.getPresentationObjectsHolder().getPresentationObjectById("name")).getId());

        // the schema works: the rule became the table's filter
        schema.setDatasources(Collections.singletonMap("shop", new ResourceReference(WebContext.DATA_SOURCE_URI)));
        // The raw ArrayList holds the single "name" presentation object as the data set's item
        // list.
        AbstractSemanticLayerDataSet ds = schema.resolveDataSet(new ArrayList(Arrays.asList(schema.getPresentationObjectsHolder().getPresentationObjectById("name"))))
                .resolveReferencesEntry();
        List<Object> names = new ArrayList<Object>();
        DataSetIterator it = ds.getIterator();
        // The iterator is closed in finally even when reading fails.
        try {
            while (it.next()) {
                names.add(it.getObject(0));
            }
        } finally {
            it.close();
        }
        // Sorted because the query sets no order; only the Oslo customers, Ann and Cid, pass the
        // rule's filter.
        Collections.sort((List) names);
        assertEquals(Arrays.asList("Ann", "Cid"), names);
    }
}
