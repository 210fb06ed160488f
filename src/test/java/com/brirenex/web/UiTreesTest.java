/*
 * Checks that each tree provider behind the UI trees turns repository resources, database metadata
 * or a domain schema into the expected JSON nodes. Each test takes a provider from the shared
 * Spring context in WebContext, or builds one over objects from it, asks for a node one level deep
 * and compares child ids, labels, uris and extra properties. Touching WebContext.CTX runs
 * WebContext's static setup first, and the expected values all come from the shop database and
 * domain it stores.
 */
package com.brirenex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.commons.semantic.metaapi.MetaLazyLevel;
import com.brirenex.commons.semantic.tree.ItemFilter;
import com.brirenex.commons.semantic.tree.MetaDataTreeDataProvider;
import com.brirenex.commons.semantic.tree.MetaEntityFilter;
import com.brirenex.commons.semantic.tree.MetaEntityValidator;
import com.brirenex.commons.semantic.tree.SLSchemaTreeDataProvider;
import com.brirenex.commons.semantic.tree.SelectBundleTreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The UI trees (repository data sources, domain bundles, database metadata, domain schema) as JSON. */
class UiTreesTest {

    /** The ids of the node's children, from its JSON. */
    static List<String> childIds(JSONObject node) {
        // The list keeps the JSON order of the children, so comparing it with a list also checks
        // the order the provider gives them in.
        List<String> ids = new ArrayList<String>();
        // getJSONArray throws a JSONException when the node has no "children" key, so a leaf fails
        // here instead of giving an empty list.
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            ids.add(children.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    static JSONObject json(TreeDataProvider tree, String uri) {
        // Depth 1 brings the direct children along; the node is parsed back from its JSON string,
        // so the assertions run on the serialized form rather than on TreeNode objects.
        return new JSONObject(tree.getNode(null, uri, 1).toJSONString());
    }

    @Test
    void repositoryTrees() {
        TreeDataProvider dataSources = WebContext.CTX.getBean("dataSourceTreeDataProvider", TreeDataProvider.class);
        JSONObject folder = json(dataSources, "/datasources");
        // WebContext saves only one data source in /datasources, so the folder has exactly the
        // child "shop".
        assertEquals(Arrays.asList("shop"), childIds(folder));
        assertEquals("/datasources/shop", folder.getJSONArray("children").getJSONObject(0).getString("uri"));
        // The label is the one set in shopDataSource, not the resource name.
        assertEquals("Shop database", folder.getJSONArray("children").getJSONObject(0).getString("label"));

        // every report data source, domains included
        TreeDataProvider reportDataSources = WebContext.CTX.getBean("reportDataSourceTreeDataProvider", TreeDataProvider.class);
        assertEquals(Arrays.asList("shop"), childIds(json(reportDataSources, "/domains")));

        // Of the three resources WebContext puts in /domains (schema file, label bundle, domain),
        // the bundle tree lists only the properties file.
        assertEquals(Arrays.asList("shop_labels.properties"),
                childIds(json(new SelectBundleTreeDataProvider(WebContext.repository()), "/domains")));
    }

    @Test
    void metadataTreeFiltersAndMarksColumns() throws Exception {
        // The metadata is read live from the H2 database behind the shop data source, with an
        // empty options map.
        MetaData md = WebContext.CTX.getBean(MetaDataFactoryFactory.class).getMetaData(WebContext.shopDataSource(), Collections.emptyMap());
        ((MetaLazyLevel) md.getEntityById("ORDERS")).load();
        PresentationDataSource ds = new PresentationDataSource();
        // The id "shop" becomes the prefix of every node id, as in "shop.ORDERS.ID".
        ds.setId("shop");
        ds.setUri(WebContext.DATA_SOURCE_URI);
        // The filter hides ORDERS.AMOUNT; the validator's map names ORDER_DATE, and the checks
        // below read "red" as the font color of invalid nodes.
        MetaDataTreeDataProvider tree = new MetaDataTreeDataProvider(md, ds,
                new MetaEntityFilter(Arrays.asList("ORDERS.AMOUNT")),
                new MetaEntityValidator(Collections.singletonMap("ORDERS.ORDER_DATE", ""), "black", "red"));

        TreeNode orders = tree.getNode(null, "/shop.ORDERS", 1);
        List<String> columns = new ArrayList<String>();
        String invalid = null;
        for (Object o : orders.getChildren()) {
            TreeNode column = (TreeNode) o;
            columns.add(column.getId());
            // optString gives "" when fontColor is missing, so a column with no color counts as
            // valid.
            if ("red".equals(new JSONObject(column.toJSONString()).optString("fontColor"))) {
                invalid = column.getId();
                assertEquals("true", new JSONObject(column.getExtraProperty().toJSONString()).getString("isInvalid"));
            }
        }
        // AMOUNT is absent because the filter removed it; the other columns keep the table's
        // column order.
        assertEquals(Arrays.asList("shop.ORDERS.ID", "shop.ORDERS.CUSTOMER_ID", "shop.ORDERS.PRODUCT_ID", "shop.ORDERS.ORDER_DATE"), columns);
        assertEquals("shop.ORDERS.ORDER_DATE", invalid);
        // an invalid column marks its table
        assertEquals("red", new JSONObject(orders.toJSONString()).getString("fontColor"));
        // The first child is the ID column; its extra properties name the table it belongs to.
        JSONObject extra = new JSONObject(((TreeNode) orders.getChildren().get(0)).getExtraProperty().toJSONString());
        assertEquals("ORDERS", extra.getString("table"));
    }

    @Test
    void schemaTreeUsesLabelsAndFilter() throws Exception {
        SemanticLayerFactory factory = WebContext.CTX.getBean("semanticLayerFactory", SemanticLayerFactory.class);
        // The schema is parsed from the same classpath file the repository stores as
        // shop_schema.xml.
        Schema schema = factory.getSchemaFromXML(WebContext.text("shop-schema.xml"));
        SchemaLabelResolver labels = WebContext.CTX.getBean("schemaLabelResolver", SchemaLabelResolver.class);
        SLSchemaTreeDataProvider tree = new SLSchemaTreeDataProvider(schema.getPresentationObjectsHolder().getItemGroups(), labels);
        // With list positions as order, children follow the schema's order and each item's "order"
        // extra is its index: city is the second item of customer, so 1.
        tree.setUseListPositionForOrder(true);

        JSONObject root = json(tree, "/");
        assertEquals(Arrays.asList("customer", "sales"), childIds(root));
        JSONObject customer = root.getJSONArray("children").getJSONObject(0);
        assertEquals(Arrays.asList("name", "city"), childIds(customer));
        JSONObject city = json(tree, "/customer/city");
        assertEquals("City", city.getString("label"));
        assertEquals("/customer/city", city.getString("uri"));
        assertEquals(1, city.getJSONObject("extra").getInt("order"));
        // The resourceId joins the schema's resource names with dots down to the column.
        assertEquals("joined.customers.CITY", city.getJSONObject("extra").getString("resourceId"));

        // items already used are left out; a group all of whose items are used goes too
        tree.setFilter(new ItemFilter(Arrays.asList("name", "city")));
        // Both items of customer are filtered out, so the whole group disappears from the root and
        // only sales remains.
        assertEquals(Arrays.asList("sales"), childIds(json(tree, "/")));
        // A filtered item is not served as a node at all; getNode returns null for its uri.
        assertNull(tree.getNode(null, "/customer/name", 1));
    }
}
