/*
 * Domain query data set whose elements mirror a tree of presentation objects: each item becomes a
 * typed field and each item group becomes a nested field group. Ids are resolved first through the
 * parent class and then by parsing the id as a variable and walking its ancestor chain through
 * nested MetaHolder elements.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.MetaHolder;
import com.brirenex.commons.dataset.TableElement;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.FieldGroupImpl;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.impl.SchemaImpl;

import java.util.List;

public class DomainQueryDataSet extends AbstractSemanticLayerDataSet {
    public static final String DATA_SET_TYPE = "domainQuery";

    public DataSetIterator getIterator() {
        return null;
    }

    public String getDataSetType() {
        return DATA_SET_TYPE;
    }
    
    /**
     * Returns null when any step of the ancestor walk finds no element or reaches an element that
     * cannot hold children.
     */
    public ResourceObject getResourceObjectById(String id) {
        // The cast assumes any direct match from the parent class is a SemanticLayerField.
        SemanticLayerField f = (SemanticLayerField)super.getResourceObjectById(id);
        if (f != null) {
        	return f;
        }
        Variable v;
        try {
            // A parse failure becomes an IllegalArgumentException, and the cast assumes the parsed
            // expression is a single Variable.
            v = (Variable)getExpressionEvaluator().parseExpression(id);
        } catch (DomELParsingException e) {
            throw new IllegalArgumentException("exception parsing variable id '" + id + "'", e);
        }
        Object o = this;
        // Starting at this data set, each ancestor's name selects the next nested element, in the
        // order getAncestors returns them.
        for (Variable ancestor: v.getAncestors(true)) {
            if ( ! (o instanceof MetaHolder)) {
                return null; // some part of id doesn't exist
            }
            o = ((MetaHolder)o).getElement(ancestor.getName());
            if (o == null) {
                return null; // id doesn't exist
            }
        }
        return (ResourceObject)o;
    }

    /**
     * Adds one top-level element per presentation object, in list order.
     */
    public void addElementsForDomainPresentationObjects(List<PresentationObject> poList, SchemaImpl schema) {
        for (PresentationObject po: poList) {
            addElement(createDomainQueryElement(po, schema));
        }
    }

    /**
     * Recursive conversion: an Item must have a SemanticLayerField in the schema under its
     * resource id, and only that field's type is copied, under the presentation object's own id.
     */
    private TableElement createDomainQueryElement(PresentationObject po, SchemaImpl schema) {
        if (po instanceof Item) {
            SemanticLayerField f = (SemanticLayerField)schema.getResourceObjectById(po.getResourceId());
            return new SemanticLayerField(po.getId(), f.getType());
        }
        else if (po instanceof ItemGroup) {
            FieldGroupImpl group = new FieldGroupImpl();
            group.setId(po.getId());
            ItemGroup itemGroup = (ItemGroup)po;
            // Nested groups are added before items, so within each group sub-groups come first; a
            // null list is treated as empty.
            if (itemGroup.getItemGroups() != null) {
                for (ItemGroup ig: (List<ItemGroup>)itemGroup.getItemGroups()) {
                    group.addElement(createDomainQueryElement(ig, schema));
                }
            }
            if (itemGroup.getItems() != null) {
                for (Item i: (List<Item>)itemGroup.getItems()) {
                    group.addElement(createDomainQueryElement(i, schema));
                }
            }
            return group;
        }
        // Any other PresentationObject subtype is rejected.
        throw new IllegalArgumentException("unexpected class " + po.getClass().getName());
    }
}
