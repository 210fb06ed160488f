/*
 * Exercises static helpers of the semantic data service on small hand-built trees and on the shop
 * schema: rebuilding a tree from flat items, flattening it to a map, numbering siblings, writing
 * item groups as JSON, and cleaning names, ids and quotes. A second test feeds a selected-model
 * string to the parser and reads back the numbers it assigns to nested nodes.
 */
package com.brirenex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.ItemGroupImpl;
import com.brirenex.commons.semantic.impl.ItemImpl;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Presentation trees rebuilt from flat items, their order and lookup maps, groups as JSON, ids and parameter names. */
class PresentationTreeTest {

    /**
     * Builds an item with only an id and a parent group; a null parent puts the item at the top
     * level of a rebuilt tree.
     */
    static ItemImpl item(String id, ItemGroup parent) {
        ItemImpl item = new ItemImpl();
        item.setId(id);
        item.setParentGroup(parent);
        return item;
    }

    @Test
    void treeRebuiltFromItemsAndWrittenAsJson() throws Exception {
        ItemGroupImpl customer = new ItemGroupImpl();
        customer.setId("customer");
        List<Item> flat = Arrays.asList(item("name", customer), item("amount", null), item("city", customer));

        // amount, which has no parent, comes first, ahead of the customer group, even though the
        // group's child name is listed before it; the group's children keep their list order, name
        // then city.
        List<PresentationObject> tree = SemanticDataService.restorePresentationTreeStructure(flat);
        assertEquals("amount", tree.get(0).getId());
        assertSame(customer, tree.get(1));
        List<String> children = new ArrayList<String>();
        for (Object o : customer.getChildren()) {
            children.add(((PresentationObject) o).getId());
        }
        assertEquals(Arrays.asList("name", "city"), children);
        // The map lists each node before its children, depth first: amount, customer, name, city.
        assertEquals(new ArrayList<String>(Arrays.asList("amount", "customer", "name", "city")),
                new ArrayList<String>(SemanticDataService.getTreeAsMap(tree).keySet()));
        Map<String, Integer> order = new HashMap<String, Integer>();
        order.put("amount", 0);
        order.put("customer", 1);
        order.put("name", 0);
        order.put("city", 1);
        // Each node is numbered by its place among its siblings: at the top level amount is 0 and
        // customer 1, and under customer name is 0 and city 1.
        assertEquals(order, SemanticDataService.generateSortOrderByAlign(tree));

        SemanticLayerFactory factory = WebContext.CTX.getBean("semanticLayerFactory", SemanticLayerFactory.class);
        Schema schema = factory.getSchemaFromXML(WebContext.text("shop-schema.xml"));
        // With the empty string as the parent path, each group's uri is / plus its id, as
        // /customer shows.
        JSONArray groups = new JSONArray(SemanticDataService.convertToJsonPresentationGroups(
                schema.getPresentationObjectsHolder().getItemGroups(), "", schema));
        assertEquals(2, groups.length());
        JSONObject first = groups.getJSONObject(0);
        assertEquals("/customer", first.getString("uri"));
        assertEquals("Customer", first.getString("label"));
        assertEquals("customer.label", first.getString("labelId"));
        // resourceId carries the group's resource from the schema, joined for the customer group,
        // which differs from its id.
        assertEquals("joined", first.getString("resourceId"));
        assertEquals("/sales", groups.getJSONObject(1).getString("uri"));

        // A leading digit and a space become underscores, so "1st city" becomes _st_city.
        assertEquals("_st_city", SemanticDataService.formatParameterName("1st city"));
        // A leading digit, a space and a dot become underscores while the later digit stays, so "2
        // Sales.Q1" becomes __Sales_Q1.
        assertEquals("__Sales_Q1", SemanticDataService.formatId("2 Sales.Q1"));
        // rq doubles single quotes, the escaping SQL string literals use.
        assertEquals("O''Brien", SemanticDataService.rq("O'Brien"));
    }

    @Test
    void selectedModelNumbersNestedGroupsInTreeOrder() throws Exception {
        String model = "[{type:'ItemGroupType',id:'g',label:'G',resourceId:'j',children:["
                + "{type:'ItemGroupType',id:'h',label:'H',resourceId:'j',children:["
                + "{type:'ItemGroupType',id:'i',label:'I',resourceId:'j',children:["
                + "{type:'ItemType',id:'x',label:'X',dataType:'String',resourceId:'j.x'}]}]}]},"
                + "{type:'ItemType',id:'c',label:'C',dataType:'String',resourceId:'j.c'}]";
        Map<String, Integer> order = new HashMap<String, Integer>();
        // No schema is passed; the map is filled with a number for each node of the nested model.
        SemanticDataService.parseSelectedModel(null, model, order);
        // The numbers run through the nesting in tree order instead of restarting per level: after
        // g, h and i comes x with 4, then the top-level c with 5, which matches counting each node
        // in turn from 1.
        assertEquals(Integer.valueOf(4), order.get("x"));
        assertEquals(Integer.valueOf(5), order.get("c"));
    }
}
