/*
 * Reads the shop schema from XML and checks its version, the customer group's items and the type
 * of the field an item points at. It then writes the schema back and reads it again. The round
 * trip must give an equal schema, and a second write must give exactly the same XML text.
 */
package com.brirenex.semantic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;

import org.junit.jupiter.api.Test;

/** A domain schema read from XML and written back. */
class SchemaXmlTest {

    @Test
    void schemaReadsAndWritesBack() throws Exception {
        Schema schema = SemanticContext.shopSchema();
        assertEquals("1.0", schema.getVersion());
        ItemGroup customer = (ItemGroup) schema.getPresentationObjectsHolder().getPresentationObjectById("customer");
        assertEquals(2, customer.getItems().size());
        Item name = (Item) customer.getItems().get(0);
        assertEquals("customer.name", name.getFullId());
        // An item's resource id names the data set field it shows, and that field carries the Java
        // type.
        SemanticLayerField f = (SemanticLayerField) schema.getResourceObjectsHolder().getResourceObjectById(name.getResourceId());
        assertEquals("java.lang.String", f.getType());

        String xml = SemanticContext.factory().getXMLFromSchema(schema);
        Schema again = SemanticContext.factory().getSchemaFromXML(xml);
        assertTrue(SemanticContext.factory().getEasyXML().compare(schema, again));
        // The second write is compared as text, so any change in the order or format of the
        // written XML fails here.
        assertEquals(xml, SemanticContext.factory().getXMLFromSchema(again));
    }
}
