/*
 * Converts a semantic presentation tree between report fields, ad hoc fields, a JSON model of
 * selected items and schema presentation objects, and checks such trees against a schema. Groups
 * are rebuilt from slash-separated tree URIs through createGroup, which creates each group under
 * its last URI segment and links it to parent groups it creates recursively. Group labels come
 * from a JSON array in the "adhoc.tree.labels" property, read only from the first field that
 * carries it. Other helpers assign sort orders, write group elements to JSON with Jackson, and
 * sanitize ids, quotes and parameter names. Every method works only on its arguments and local
 * maps, so calls need no order.
 */
package com.brirenex.ji.semantic.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.NullDataSet;
import com.brirenex.commons.semantic.impl.AbstractPresentationObject;
import com.brirenex.commons.semantic.impl.ItemGroupImpl;
import com.brirenex.commons.semantic.impl.ItemImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.dto.adhoc.query.validation.ParameterMapValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPropertiesMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SemanticDataService {

    /**
     * A display value that starts with this preamble holds a resource key rather than literal
     * text; the key is taken by stripping the preamble and the last character, so
     * "$R{sales.amount}" yields "sales.amount".
     */
    public static final String REPORT_RESOURCE_KEY_PREAMBLE = "$R{";
    public static final String REPORT_RESOURCE_KEY_POSTAMBLE = "}";

    /**
     * Recover hierarchy structure from a list of Items.
     *
     * @param items of POs without hierarchy structure
     */
    public static List<PresentationObject> restorePresentationTreeStructure(List<Item> items) {
        // Roots are gathered here: parentless items first, then parentless groups, which are
        // appended after the loops.
        List<PresentationObject> pos = new ArrayList<PresentationObject>();
        HashMap<String, ItemGroup> groupsMap = new HashMap<String, ItemGroup>();
        // First pass registers every ancestor group of each item by id; items with no parent group
        // are roots.
        for (Item i : items) {
            if (i.getParentGroup() != null) {
                findGroups(i.getParentGroup(), groupsMap);
            } else {
                pos.add(i);
            }
        }

        // Second pass attaches each item to the registered group with its parent's id, which is
        // the first group object seen with that id and may be a different instance from the item's
        // own parent.
        for (Item i : items) {
            ItemGroup parent = i.getParentGroup();
            if (parent == null) {
                continue;
            }
            for (String groupId : groupsMap.keySet()) {
                if (parent.getId().equals(groupId)) {
                    ((ItemGroupImpl) groupsMap.get(groupId)).addItem(i);
                    break;
                }
            }
        }

        // Only top-level groups become roots; their order follows HashMap iteration and is not the
        // order of the input items.
        for (ItemGroup group : groupsMap.values()) {
            if (group.getParentGroup() == null) {
                pos.add(group);
            }
        }

        return pos;
    }

    /**
     * Registers a group and, by walking upward, all its ancestors, keyed by id. When the id is
     * already registered, the subgroups of this instance are merged into the registered one,
     * matched by id, so two copies of the same group end up with the union of their subgroups.
     */
    private static void findGroups(ItemGroup group, Map<String, ItemGroup> groups) {
        String id = group.getId();

        if (groups.containsKey(id)) {
            //check that all its subgroups are added
            List<ItemGroup> subGroups = group.getItemGroups();
            if (subGroups != null) {
                for (ItemGroup subGroup : subGroups) {
                    // A registered group with a null subgroup list gets each subgroup added
                    // without the duplicate check.
                    if (groups.get(id).getItemGroups() != null) {
                        boolean found = false;
                        for (ItemGroup g : (List<ItemGroup>) groups.get(id).getItemGroups()) {
                            if (subGroup.getId().equals(g.getId())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ((ItemGroupImpl) groups.get(id)).addItemGroup(subGroup);
                        }
                    } else {
                        ((ItemGroupImpl) groups.get(id)).addItemGroup(subGroup);
                    }
                }
            }
        } else {
            groups.put(id, group);
        }
        // The upward walk continues even when the group was already registered, so merging also
        // reaches every ancestor.
        if (group.getParentGroup() != null) {
            findGroups(group.getParentGroup(), groups);
        }
    }

    /**
     * Builds presentation items from report fields that carry a "semantic.tree.uri" property;
     * other fields are skipped. With getFlat every item is a root; otherwise items are nested
     * under groups derived from their URIs and only top-level objects are returned.
     */
    public static List<PresentationObject> getItemListFromFields(JRField[] fields, boolean getFlat, Schema schema) throws Exception {
        List<PresentationObject> list = new ArrayList<PresentationObject>();
        // Insertion order is kept so roots come back in order of first appearance. Top-level items
        // are keyed by full URI, groups by their last URI segment.
        Map posMap = new LinkedHashMap();
        // Maps a group URI to the label, labelId, resourceId and other properties parsed from
        // "adhoc.tree.labels".
        Map groupsPropsMap = new HashMap();
        ObjectTypeMapper typeMapper = ((SchemaImpl)schema).getObjectTypeMapper();
        boolean labelsFound = false;

        for (int i = 0; i < fields.length; i++) {
            JRField field = fields[i];
            JRPropertiesMap props = field.getPropertiesMap();
            String uri = props.getProperty("semantic.tree.uri");

            if (uri == null) continue;

            String id;
            // The id is the part after the last dot of the field name, so "sales.amount" gives
            // "amount".
            if (field.getName().indexOf('.') != -1) {
                id = field.getName().substring(field.getName().lastIndexOf('.') + 1);
            } else {
                id = field.getName();
            }

            ItemImpl item = new ItemImpl();
            item.setId(id);

            // Every field with a tree URI must also have "adhoc.display"; a missing value makes
            // startsWith throw a NullPointerException.
            String adhocDispaly = props.getProperty("adhoc.display");
            if (adhocDispaly.startsWith(REPORT_RESOURCE_KEY_PREAMBLE)) {
                item.setLabelId(adhocDispaly.substring(REPORT_RESOURCE_KEY_PREAMBLE.length(), adhocDispaly.length() - 1));
                // The "semantic.item.label" text is kept only for resource-keyed displays, as
                // plain text next to the label key.
                if (props.containsProperty("semantic.item.label")) {
                    item.setLabel(props.getProperty("semantic.item.label"));
                }
            } else {
                item.setLabel(adhocDispaly);
            }
            if (props.containsProperty("semantic.item.desc")) {
                item.setDescription(props.getProperty("semantic.item.desc"));
            }
            if (props.containsProperty("semantic.item.desc.id")) {
                item.setDescriptionId(props.getProperty("semantic.item.desc.id"));
            }
            item.setResourceId(props.getProperty("resourceId"));
            item.setDimensionOrMeasure(props.getProperty("dimensionOrMeasure"));
            item.setDefaultMask(props.getProperty("defaultMask"));
            item.setDefaultAgg(props.getProperty("defaultAgg"));
            item.setObjectType(typeMapper.getObjectType(field.getValueClassName()).toString());

            // Labels are parsed from the first field that has them and ignored on later fields.
            // Groups created by fields before that point were built without label properties, and
            // createGroup returns those cached groups unchanged.
            if (!labelsFound && props.getProperty("adhoc.tree.labels") != null) {
                //load labels from adhoc.tree.labels
                JSONArray array = new JSONArray(props.getProperty("adhoc.tree.labels"));
                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    String myUri = obj.getString("uri");
                    Map myMap = new HashMap();
                    if (obj.has("labelId")) {
                        myMap.put("labelId", obj.getString("labelId"));
                    }
                    // resourceId is required on every label entry; getString throws JSONException
                    // when it is absent, while the other keys are optional.
                    myMap.put("resourceId", obj.getString("resourceId"));
                    if (obj.has("label")) {
                        myMap.put("label", obj.getString("label"));
                    }
                    if (obj.has("dimensionOrMeasure")) {
                        myMap.put("dimensionOrMeasure", obj.getString("dimensionOrMeasure"));
                    }
                    if (obj.has("defaultMask")) {
                        myMap.put("defaultMask", obj.getString("defaultMask"));
                    }
                    if (obj.has("defaultAgg")) {
                        myMap.put("defaultAgg", obj.getString("defaultAgg"));
                    }
                    groupsPropsMap.put(myUri, myMap);
                }
                labelsFound = true;
            }

            if (!getFlat) {
                // A URI with more than one segment places the item in a group:
                // "/Sales/Region/amount" gives group "Region" under "Sales", while "/amount" stays
                // a root. A URI with no slash makes substring(0, -1) throw.
                if (uri.lastIndexOf('/') != 0) {
                    String groupUri = uri.substring(0, uri.lastIndexOf('/'));
                    ItemGroupImpl parent = createGroup(posMap, groupUri, groupsPropsMap);
                    parent.addItem(item);
                    item.setParentGroup(parent);
                } else {
                    posMap.put(uri, item);
                }
            } else {
                // In flat mode groups are never created and every item is keyed by its full URI.
                posMap.put(uri, item);
            }
        }

        //add all root POs to the list
        for (Iterator iter = posMap.keySet().iterator(); iter.hasNext(); ) {
            String key = (String) iter.next();
            PresentationObject po = (PresentationObject) posMap.get(key);
            if (po instanceof ItemGroup) {
                ItemGroup group = (ItemGroup) po;
                if (group.getParentGroup() == null) {
                    list.add(group);
                }
            } else if (po instanceof Item) {
                Item item = (Item) po;
                if (item.getParentGroup() == null) {
                    list.add(item);
                }
            }
        }

        return list;
    }

    /**
     * Same conversion as getItemListFromFields for ad hoc fields, always hierarchical. Description
     * comes from the field itself, mask from getMask and type from getType.
     */
    public static List<PresentationObject> convertAdhocFieldsToPO(List<AdhocField> adhocFields, Schema schema) throws Exception {
        List<PresentationObject> pos = new ArrayList<PresentationObject>();
        ObjectTypeMapper objectTypeMapper = ((SchemaImpl)schema).getObjectTypeMapper();
        Map<String, PresentationObject> posMap = new LinkedHashMap();
        Map<String, Map<String, String>> groupsPropsMap = new HashMap<String, Map<String, String>>();
        boolean labelsFound = false;

        for (AdhocField adhocField : adhocFields) {
            String uri = adhocField.getProperty("semantic.tree.uri"); //required property to identify the field's presentation
            if (uri == null) continue;
            ItemImpl item = new ItemImpl();
            String id;
            if (adhocField.getName().indexOf('.') != -1) {
                id = adhocField.getName().substring(adhocField.getName().lastIndexOf('.') + 1);
            } else {
                id = adhocField.getName();
            }
            item.setId(id);
            String adhocDispaly = adhocField.getProperty("adhoc.display");
            if (adhocDispaly.startsWith(REPORT_RESOURCE_KEY_PREAMBLE)) {
                item.setLabelId(adhocDispaly.substring(REPORT_RESOURCE_KEY_PREAMBLE.length(), adhocDispaly.length() - 1));
            } else {
                item.setLabel(adhocDispaly);
            }
            // The plain "semantic.item.label" text is applied only when the display was a resource
            // key, so a literal display is never overwritten.
            if (adhocField.getPropertyMap().containsKey("semantic.item.label") && item.getLabelId() != null) {
                item.setLabel(adhocField.getProperty("semantic.item.label"));
            }
            item.setDescription(adhocField.getDescription());
            item.setDescriptionId(adhocField.getProperty("semantic.item.desc.id"));
            item.setResourceId(adhocField.getProperty("resourceId"));
            item.setDimensionOrMeasure(adhocField.getProperty("dimensionOrMeasure"));
            item.setDefaultMask(adhocField.getMask());
            item.setDefaultAgg(adhocField.getProperty("defaultAgg"));
            item.setObjectType(objectTypeMapper.getObjectType(adhocField.getType()).toString());

            if (!labelsFound && adhocField.getProperty("adhoc.tree.labels") != null) {
                //load labels from adhoc.tree.labels
                JSONArray array = new JSONArray(adhocField.getProperty("adhoc.tree.labels"));
                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    String myUri = obj.getString("uri");
                    Map<String, String> myMap = new HashMap<String, String>();
                    if (obj.has("labelId")) {
                        myMap.put("labelId", obj.getString("labelId"));
                    }
                    myMap.put("resourceId", obj.getString("resourceId"));
                    if (obj.has("label")) {
                        myMap.put("label", obj.getString("label"));
                    }
                    if (obj.has("dimensionOrMeasure")) {
                        myMap.put("dimensionOrMeasure", obj.getString("dimensionOrMeasure"));
                    }
                    if (obj.has("defaultMask")) {
                        myMap.put("defaultMask", obj.getString("defaultMask"));
                    }
                    if (obj.has("defaultAgg")) {
                        myMap.put("defaultAgg", obj.getString("defaultAgg"));
                    }
                    groupsPropsMap.put(myUri, myMap);
                }
                labelsFound = true;
            }

            if (uri.lastIndexOf('/') != 0) {
                //this item is a child
                String groupUri = uri.substring(0, uri.lastIndexOf('/'));
                ItemGroupImpl parent = createGroup(posMap, groupUri, groupsPropsMap);
                parent.addItem(item);
                item.setParentGroup(parent);
            } else {
                posMap.put(uri, item);
            }
        }

        //add all root POs to the list
        for (PresentationObject po : posMap.values()) {
            if (po instanceof ItemGroup) {
                ItemGroup group = (ItemGroup) po;
                if (group.getParentGroup() == null) {
                    pos.add(group);
                }
            } else if (po instanceof Item) {
                Item item = (Item) po;
                if (item.getParentGroup() == null) {
                    pos.add(item);
                }
            }
        }
        return pos;
    }

    /*
      * Create and return ItemGroup from the uri.
      */
    private static ItemGroupImpl createGroup(Map groupMap, String uri, Map groupProps) {
        // The group id is the last URI segment, and groups are cached under it, so "/A/X" and
        // "/B/X" share one group "X" whose parent is whichever URI created it first.
        String id = uri.substring(uri.lastIndexOf('/') + 1);
        if (groupMap.containsKey(id)) {
            return (ItemGroupImpl) groupMap.get(id);
        }
        ItemGroupImpl group = new ItemGroupImpl();
        group.setId(id);
        // Label properties are looked up by the full group URI, not by id.
        Map props = (Map) groupProps.get(uri);
        if (props != null) {
            group.setLabel((String) props.get("label"));
            String labelId = (String) props.get("labelId");
            // An empty labelId leaves the group's label id unset, so its plain label applies.
            if (labelId != null && labelId.length() > 0) {
                group.setLabelId(labelId);
            }
            group.setResourceId((String) props.get("resourceId"));
        }
        // Registered before the parent is built, so later calls for the same id return this
        // instance.
        groupMap.put(id, group);

        //check if up level group exists
        if (uri.lastIndexOf('/') != 0 && uri.indexOf('/') != -1) {
            String parentUri = uri.substring(0, uri.lastIndexOf('/'));
            ItemGroupImpl parent = createGroup(groupMap, parentUri, groupProps);
            group.setParentGroup(parent);
            parent.addItemGroup(group);
        }

        return group;
    }

    /**
     * Returns the slash path of a schema object by prefixing each ancestor id while walking up,
     * e.g. "/Sales/Region/amount" for item "amount" in group "Region" under "Sales"; null when the
     * id is not in the schema.
     */
    private static String getItemUriInSchema(String id, Schema schema) {
        if (!schema.getPresentationObjectsHolder().getPresentationObjects().containsKey(id))
            return null;
        PresentationObject po = schema.getPresentationObjectsHolder().getPresentationObjectById(id);
        String uri = "/" + po.getId();

        while (po.getParentGroup() != null) {
            po = po.getParentGroup();
            uri = "/" + po.getId() + uri;
        }
        return uri;
    }

    /**
     * Copies a tree into fresh objects filled from the schema. Objects whose id is missing from
     * the schema go to deletedPos, and objects whose ancestor id chain differs from the schema's
     * go to invalidPos; the children of a rejected group are not visited.
     */
    public static List<PresentationObject> getItemsForQueryTree(List<PresentationObject> items, ItemGroup parent, Schema schema, List<PresentationObject> deletedPos, List<PresentationObject> invalidPos) {
        List<PresentationObject> newItems = new ArrayList<PresentationObject>();

        for (PresentationObject po : items) {
            if (!schema.getPresentationObjectsHolder().getPresentationObjects().containsKey(po.getId())) {
                deletedPos.add(po);
                continue;
            }

            PresentationObject poFromSchema = schema.getPresentationObjectsHolder().getPresentationObjectById(po.getId());
            if (!compareTreeStructure(poFromSchema, po)) {
                invalidPos.add(po);
                continue;
            }

            PresentationObject newPo;
            // A group copy is built recursively with the new group as parent of its children; an
            // item copy takes type, mask, aggregation and dimension/measure from the schema item.
            if (po instanceof ItemGroup) {
                ItemGroup group = (ItemGroup) po;
                newPo = new ItemGroupImpl();
                ((ItemGroup) newPo).setChildren(getItemsForQueryTree(group.getChildren(), (ItemGroup) newPo, schema, deletedPos, invalidPos));
            } else {
                newPo = new ItemImpl();
                ((Item) newPo).setObjectType(((Item) poFromSchema).getObjectType());
                ((Item) newPo).setDefaultMask(((Item) poFromSchema).getDefaultMask());
                ((Item) newPo).setDefaultAgg(((Item) poFromSchema).getDefaultAgg());
                ((Item) newPo).setDimensionOrMeasure(((Item) poFromSchema).getDimensionOrMeasure());
            }
            newPo.setId(poFromSchema.getId());
            // Without a label id the tree's own label is kept as custom text; with one, the
            // schema's label is used and the tree's label id is carried over.
            if (StringUtils.isEmpty(po.getLabelId())) {
                newPo.setLabel(po.getLabel());
            } else {
                newPo.setLabel(poFromSchema.getLabel());
            }
            newPo.setLabelId(po.getLabelId());
            newPo.setDescription(poFromSchema.getDescription());
            newPo.setDescriptionId(poFromSchema.getDescriptionId());
            newPo.setResourceId(poFromSchema.getResourceId());
            newPo.setParentGroup(parent);
            newItems.add(newPo);
        }
        return newItems;
    }

    /**
     * Returns the input unchanged when either argument is null; otherwise builds group labels from
     * the metadata fields and updates the list in place.
     */
    public static List<PresentationObject> resolveLabelsFromMetadata(List<PresentationObject> items, AdhocMetadata metadata) throws JSONException {
        if (items == null || metadata == null) return items;
        return resolveLabelsFromMetadata(items, metadata, getAdhocTreeLabels(metadata.getFieldList()));
    }

    /**
     * Children are resolved before their group. A group takes its label from the tree labels only
     * when that entry has no label id, and its label id is then cleared. An item takes the
     * non-empty display of the metadata field with its full id, and its label id is also cleared.
     */
    private static List<PresentationObject> resolveLabelsFromMetadata(List<PresentationObject> items, AdhocMetadata metadata, Map<String, PresentationObject> adhocTreeLabelsMap) {
        if (items == null || metadata == null) return items;
        for (PresentationObject po : items) {
            if (po instanceof ItemGroup) {
                resolveLabelsFromMetadata(((ItemGroup) po).getChildren(), metadata, adhocTreeLabelsMap);
                PresentationObject groupPO = adhocTreeLabelsMap.get(po.getId());
                if (groupPO != null) {
                    String labelId = groupPO.getLabelId();
                    if (labelId == null) {
                        po.setLabel(groupPO.getLabel());
                        po.setLabelId(null);
                    }
                }
            } else {
                AdhocField field = metadata.getFieldMap().get(po.getFullId());
                if (field != null) {
                    String label = field.getDisplay();
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(label)) {
                        po.setLabel(label);
                        po.setLabelId(null);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Builds groups for every URI in the first "adhoc.tree.labels" property found, keyed by last
     * segment as createGroup does, so lookups use group ids. An entry with an empty labelId is
     * stored but createGroup leaves the group's label id null, so its label is used.
     */
    private static Map<String, PresentationObject> getAdhocTreeLabels(List<AdhocField> adhocFieldList) throws JSONException {
        Map<String, PresentationObject> posMap = new HashMap<String, PresentationObject>();
        Map<String, Map<String, String>> groupsPropsMap = new HashMap<String, Map<String, String>>();
        boolean labelsFound = false;

        for (AdhocField adhocField : adhocFieldList) {
            if (!labelsFound && adhocField.getProperty("adhoc.tree.labels") != null) {
                //load labels from adhoc.tree.labels
                JSONArray array = new JSONArray(adhocField.getProperty("adhoc.tree.labels"));
                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    String myUri = obj.getString("uri");
                    Map<String, String> myMap = new HashMap<String, String>();
                    if (obj.has("labelId")) {
                        myMap.put("labelId", obj.getString("labelId"));
                    }
                    myMap.put("resourceId", obj.getString("resourceId"));
                    if (obj.has("label")) {
                        myMap.put("label", obj.getString("label"));
                    }
                    groupsPropsMap.put(myUri, myMap);
                    createGroup(posMap, myUri, groupsPropsMap);
                }
                labelsFound = true;
            }
        }
        return posMap;
    }

    /**
     * True only when both objects have the same chain of ancestor ids up to the root. Schema
     * Sales>Region>amount against Region>amount matches "Region", then finds "Sales" against no
     * parent and returns false.
     */
    private static boolean compareTreeStructure(PresentationObject schemaPo, PresentationObject topicPo) {
        if (schemaPo.getParentGroup() == null && topicPo.getParentGroup() == null) return true;
        if (schemaPo.getParentGroup() == null || topicPo.getParentGroup() == null) return false;

        if (schemaPo.getParentGroup().getId().equals(topicPo.getParentGroup().getId())) {
            return compareTreeStructure(schemaPo.getParentGroup(), topicPo.getParentGroup());
        } else return false;
    }

    /**
     * Collects the resource ids of presentation objects backed by a NullDataSet, either directly
     * or through a semantic layer field whose parent is one.
     */
    public static Set<String> getConstantResourceIds(Schema schema) {
        Set<String> resourceIds = new HashSet<String>();
        for (Object object : schema.getPresentationObjectsHolder().getPresentationObjects().values()) {
            PresentationObject po = (PresentationObject) object;
            ResourceObject ro = schema.getResourceObjectsHolder().getResourceObjectById(po.getResourceId());
            if (ro instanceof NullDataSet) {
                resourceIds.add(po.getResourceId());
            } else if (ro instanceof SemanticLayerField && ((SemanticLayerField) ro).getParent() instanceof NullDataSet) {
                resourceIds.add(po.getResourceId());
            }
        }
        return resourceIds;
    }

    /**
     * Flattens a tree into a pre-order map keyed by id; each element must be an
     * AbstractPresentationObject. A repeated id keeps its first position but takes the later
     * object.
     */
    public static Map<String, PresentationObject> getTreeAsMap(List<PresentationObject> tree) {
        Map<String, PresentationObject> items = new LinkedHashMap<String, PresentationObject>();

        if (tree == null || tree.isEmpty()) return items;

        for (Iterator i = tree.iterator(); i.hasNext(); ) {
            AbstractPresentationObject item = (AbstractPresentationObject) i.next();
            items.put(item.getId(), item);
            if (item instanceof ItemGroup) {
                ItemGroup g = (ItemGroup) item;
                items.putAll(getTreeAsMap(g.getChildren()));
            }
        }
        return items;
    }

    /**
     * Parses a JSON array of items and groups; when sortOrderMap is given it receives pre-order
     * positions starting at 1.
     */
    public static List<PresentationObject> parseSelectedModel(Schema schema, String model, Map<String, Integer> sortOrderMap) throws Exception {
        JSONArray jArray = new JSONArray(model);
        return processModelList(schema, jArray, sortOrderMap, 0);
    }

    /**
     * Entries whose type is neither "ItemType" nor "ItemGroupType" are skipped; getString throws
     * when "type", "id", "label" or "resourceId" is missing.
     */
    private static List<PresentationObject> processModelList(Schema schema, JSONArray list, Map<String, Integer> sortOrderMap, Integer order) throws Exception {
        List<PresentationObject> retList = new ArrayList<PresentationObject>();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                if ("ItemType".equals(obj.getString("type"))) {
                    ItemImpl item = new ItemImpl();
                    item.setId(obj.getString("id"));
                    item.setLabel(obj.getString("label"));
                    if (obj.has("labelId")) {
                        String lId = obj.getString("labelId");
                        // An empty label id is stored as null.
                        item.setLabelId(lId.length() > 0 ? lId : null);
                    }
                    processDescription(item, obj);
                    // dataType must be present and must not be the text "undefined" or "null";
                    // otherwise the whole parse fails with IllegalArgumentException.
                    if (obj.has("dataType") && !(obj.getString("dataType").equals("undefined") || obj.getString("dataType").equals("null"))) {
                        item.setObjectType(obj.getString("dataType"));
                    } else {
                        throw new IllegalArgumentException("unknown object type for item : " + item.getId());
                    }
                    item.setResourceId(obj.getString("resourceId"));
                    if (sortOrderMap != null) {
                        sortOrderMap.put(item.getId(), ++order);
                    }
                    retList.add(item);
                } else if ("ItemGroupType".equals(obj.getString("type"))) {
                    ItemGroupImpl group = new ItemGroupImpl();
                    group.setId(obj.getString("id"));
                    group.setLabel(obj.getString("label"));
                    if (obj.has("labelId")) {
                        String lId = obj.getString("labelId");
                        group.setLabelId(lId.length() > 0 ? lId : null);
                    }
                    processDescription(group, obj);
                    group.setResourceId(obj.getString("resourceId"));
                    if (sortOrderMap != null) {
                        sortOrderMap.put(group.getId(), ++order);
                    }

                    // The counter is passed by value, so the caller advances its own copy past the
                    // children by the count of all their descendants at every depth.
                    // For [G{A,B}, C] this gives G=1, A=2, B=3, C=4.
                    List ch = processModelList(schema, obj.getJSONArray("children"), sortOrderMap, order);
                    // processModelList always returns a list, so this check always passes and the
                    // counter always advances by the number of descendants.
                    if (ch != null) {
                        order += countTree(ch);
                        for (Iterator iter = ch.iterator(); iter.hasNext(); ) {
                            Object o = iter.next();
                            if (o instanceof Item) {
                                Item item = (Item) o;
                                item.setParentGroup(group);
                                group.addItem(item);
                            } else if (o instanceof ItemGroup) {
                                ItemGroupImpl gr = (ItemGroupImpl) o;
                                gr.setParentGroup(group);
                                group.addItemGroup(gr);
                            }
                        }
                    }
                    retList.add(group);
                }
            }
        }
        return retList;
    }

    /**
     * Counts nodes at every depth; [G{A,B}, C] gives 4.
     */
    private static int countTree(List<?> pos) {
        int n = 0;
        if (pos == null) return n;
        for (Object o : pos) {
            n++;
            if (o instanceof ItemGroup) {
                n += countTree(((ItemGroup) o).getChildren());
            }
        }
        return n;
    }

    /**
     * Description and description id are set only when present, with empty strings stored as null.
     */
    private static void processDescription(PresentationObject po, JSONObject obj) throws JSONException {
        if (obj.has("descr")) {
            String descr = obj.getString("descr");
            po.setDescription(descr.length() > 0 ? descr : null);
        }
        if (obj.has("descrId")) {
            String descrId = obj.getString("descrId");
            po.setDescriptionId(descrId.length() > 0 ? descrId : null);
        }
    }

    /**
     * Turns the items of a tree into ad hoc fields, taking data from the schema item with the same
     * full id, found by scanning every schema object. Groups produce no field but extend parentUri
     * for their children.
     */
    public static List<AdhocField> convertPosToAdhocFields(List<PresentationObject> pos, Schema schema, SchemaLabelResolver labelResolver, String parentUri) {

        Map<String, PresentationObject> schemaPos = schema.getPresentationObjectsHolder().getPresentationObjects();
        List<AdhocField> adhocFields = new ArrayList<AdhocField>();

        for (PresentationObject po : pos) {
            if (po instanceof Item) {
                for (PresentationObject schemaPo : schemaPos.values()) {
                    if (po.getFullId().equals(schemaPo.getFullId())) {
                        Item schemaItem = (Item) schemaPo;
                        AdhocField adhocField = new AdhocField(schemaItem.getFullId(), schema.getPresentationObjectsHolder().getPresentationObjectJavaTypeById(schemaItem.getId()));

                        // Label precedence: a non-empty tree label is both display and translated
                        // display; otherwise the schema label is used, and a schema label id then
                        // overrides it with a "$R{...}" display resolved through labelResolver.
                        String poLabel = po.getLabel();
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(poLabel)) {
                            adhocField.setDisplay(poLabel);
                            adhocField.setTranslatedDisplay(poLabel);
                        } else {
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(schemaItem.getLabel())) {
                                adhocField.setDisplay(schemaItem.getLabel());
                                // A schema label that is itself a resource key is translated; a
                                // literal one is also recorded as "semantic.item.label", which
                                // convertAdhocFieldsToPO reads back only when the display is a
                                // resource key.
                                if (org.apache.commons.lang3.StringUtils.startsWith(schemaItem.getLabel(), REPORT_RESOURCE_KEY_PREAMBLE)) {
                                    adhocField.setTranslatedDisplay(labelResolver.getPresentationObjectLabel(schemaItem));
                                } else {
                                    adhocField.setProperty("semantic.item.label", schemaItem.getLabel());
                                }
                            }
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(schemaItem.getLabelId())) {
                                adhocField.setDisplay(REPORT_RESOURCE_KEY_PREAMBLE + schemaItem.getLabelId()+ REPORT_RESOURCE_KEY_POSTAMBLE);
                                adhocField.setTranslatedDisplay(labelResolver.getPresentationObjectLabel(schemaItem));
                            }
                        }
                        // With a description id the text is stored only as properties; without one
                        // it also becomes the field's description.
                        if (schemaItem.getDescriptionId() != null && !schemaItem.getDescriptionId().equals("")) {
                            adhocField.setProperty("semantic.item.desc", schemaItem.getDescription());
                            adhocField.setProperty("semantic.item.desc.id", schemaItem.getDescriptionId());
                        } else {
                            adhocField.setDescription(schemaItem.getDescription());
                            adhocField.setProperty("semantic.item.desc", schemaItem.getDescription());
                        }
                        // "adhoc.tree.uri" follows the position in this tree, while
                        // "semantic.tree.uri" follows the schema: full id "Sales.Region.amount"
                        // becomes "/Sales/Region/amount", the URI parsed back into groups by
                        // convertAdhocFieldsToPO.
                        adhocField.setProperty("adhoc.tree.uri", parentUri + "/" + po.getId());
                        adhocField.setProperty("semantic.tree.uri", "/" + schemaItem.getFullId().replace('.', '/'));
                        adhocField.setProperty("resourceId", schemaItem.getResourceId());
                        adhocField.setProperty("dimensionOrMeasure", schemaItem.getDimensionOrMeasure());

                        // Mask and aggregation are stored both as properties and as the field's
                        // own settings.
                        adhocField.setProperty("defaultMask", schemaItem.getDefaultMask());
                        adhocField.setMask(schemaItem.getDefaultMask());
                        adhocField.setProperty("defaultAgg", schemaItem.getDefaultAgg());
                        adhocField.setAggregateFunction(schemaItem.getDefaultAgg());
                        adhocFields.add(adhocField);
                    }
                }
            } else if (po instanceof ItemGroup) {
                adhocFields.addAll(convertPosToAdhocFields(((ItemGroup) po).getChildren(), schema, labelResolver, parentUri + "/" + po.getId()));
            }
        }
        return adhocFields;
    }

    /**
     * Returns the schema's groups followed by its items, as held by the schema.
     */
    public static List<PresentationObject> getPosListFromSchema(Schema schema) {
        List rootList = new ArrayList();
        List itemGroups = schema.getPresentationObjectsHolder().getItemGroups();
        List items = schema.getPresentationObjectsHolder().getItems();
        if (itemGroups != null) {
            rootList.addAll(itemGroups);
        }
        if (items != null) {
            rootList.addAll(items);
        }
        return rootList;
    }

    /**
     * Flattens the groups into pre-order elements with slash URIs and writes them as a JSON array.
     */
    public static String convertToJsonPresentationGroups(List groups, String parentUri, Schema schema) throws Exception {
        List<PresentationGroupElement> presentationGroupElements = convertToPresentationGroups(groups, parentUri, schema, new ArrayList<PresentationGroupElement>());
        return getObjectMapper().writer().writeValueAsString(presentationGroupElements);
    }

    /**
     * Only groups become elements; items are skipped and nesting follows getItemGroups. A group's
     * schema counterpart is looked up by id for description and resource id, and the label follows
     * the same rule as getItemsForQueryTree.
     */
    private static List<PresentationGroupElement> convertToPresentationGroups(List groups, String parentUri, Schema schema, List<PresentationGroupElement> presentationGroupElements) throws Exception {
        for (Iterator iter = groups.iterator(); iter.hasNext(); ) {
            PresentationObject po = (PresentationObject) iter.next();

            if (po instanceof ItemGroup) {
                ItemGroup group = (ItemGroup) po;
                ItemGroup groupFromSchema = (ItemGroup) schema.getPresentationObjectsHolder().getPresentationObjectById(group.getId());
                String uri = parentUri + "/" + group.getId();
                PresentationGroupElement groupElement = new PresentationGroupElement();

                try {
                    groupElement.setUri(uri);
                    if (StringUtils.isEmpty(group.getLabelId())) {
                        groupElement.setLabel(group.getLabel());
                    } else {
                        groupElement.setLabel(groupFromSchema.getLabel());
                    }
                    groupElement.setLabelId(group.getLabelId());
                    groupElement.setDescription(groupFromSchema.getDescription());
                    groupElement.setDescriptionId(groupFromSchema.getDescriptionId());
                    groupElement.setResourceId(groupFromSchema.getResourceId());

                    presentationGroupElements.add(groupElement);

                    List childs = group.getItemGroups();

                    if (childs != null && !childs.isEmpty()) {
                        convertToPresentationGroups(childs, uri, schema, presentationGroupElements);
                    }
                } catch (JSONException e) {
                    throw new IllegalArgumentException("", e);
                }
            }

        }
        return presentationGroupElements;
    }

    /**
     * Writes already built elements with the same mapper settings.
     */
    public static String convertToJsonPresentationGroups(List<PresentationGroupElement> groups) throws Exception {
        return getObjectMapper().writer().writeValueAsString(groups);
    }


    public static String convertToJsonMap(Map<String, ?> map) throws Exception {
        return getObjectMapper().writer().writeValueAsString(map);
    }

    /**
     * A new mapper is built per call: null properties are omitted from output, unknown properties
     * are ignored when reading, and dates use Jackson's standard format.
     */
    private static ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();

        mapper.setDateFormat(new StdDateFormat());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(MapperFeature.USE_WRAPPER_NAME_AS_PROPERTY_NAME, true);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        return mapper;
    }

    /**
     * Flat description of one group written to JSON; Jackson takes the property names from the
     * getters, and unset fields are dropped by the mapper's non-null rule.
     */
    public static class PresentationGroupElement {
        private String uri;
        private String resourceId;
        private String label;
        private String labelId;
        private String description;
        private String descriptionId;

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public String getResourceId() {
            return resourceId;
        }

        public void setResourceId(String resourceId) {
            this.resourceId = resourceId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getLabelId() {
            return labelId;
        }

        public void setLabelId(String labelId) {
            this.labelId = labelId;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescriptionId() {
            return descriptionId;
        }

        public void setDescriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
        }
    }

    /**
     * Walks an operator tree and returns the schema items named by its substitution variables,
     * looked up as presentation object ids. A filter that is not an operator gives an empty list,
     * unknown names are skipped and a variable used twice appears twice.
     */
    public static List<PresentationObject> getUsedItemsFromFilter(Expression filter, Schema schema) {
        List<PresentationObject> pos = new ArrayList<PresentationObject>();

        if (!(filter instanceof Operator)) {
            return pos;
        }
        Operator filterOperator = (Operator) filter;
        for (Expression operand : filterOperator.getOperands()) {
            if (operand instanceof Operator) {
                pos.addAll(getUsedItemsFromFilter(operand, schema));
            } else if (operand instanceof SubstitutionVariable) {
                Item item = (Item) schema.getPresentationObjectsHolder().getPresentationObjectById(((SubstitutionVariable) operand).getName());
                if (item != null) {
                    pos.add(item);
                }
            }
        }

        return pos;
    }

    /**
     * Numbers each level from 0 on its own and merges child numbers into one map, so [G{A,B}, C]
     * gives G=0, A=0, B=1, C=1.
     */
    public static Map<String, Integer> generateSortOrderByAlign(List<PresentationObject> pos) throws Exception {
        Map<String, Integer> orderMap = new HashMap<String, Integer>();
        int i = 0;
        for (PresentationObject po : pos) {
            orderMap.put(po.getId(), i++);
            if (po instanceof ItemGroup) {
                ItemGroup group = (ItemGroup) po;
                orderMap.putAll(generateSortOrderByAlign(group.getChildren()));
            }
        }
        return orderMap;
    }

    /**
     * Replace the element at the given index of a dot-separated id with a new value.
     *
     * @param id           initial dot-separated id
     * @param newPart      replacement for the element
     * @param newPartIndex index of the element to replace
     */
    public static String replaceLevelInId(String id, String newPart, int newPartIndex) {
        // "a.b.c" with "x" at index 1 gives "a.x.c"; an index past the last element throws
        // ArrayIndexOutOfBoundsException.
        String[] idParts = id.split("\\.");
        idParts[newPartIndex] = newPart;
        return StringUtils.join(idParts, ".");
    }

    /*
     * Create full object id from parentId and id.
     */
    public static String createOriginalId(String parentId, String childId) {
        // Joins with a dot, so "Sales" and "amount" give "Sales.amount"; a null part appears as
        // the text "null".
        return new StringBuffer().append(parentId).append(".").append(childId).toString();
    }

    public static String formatId(String id) {
        if (id == null) return null;
        // A leading digit is replaced rather than prefixed: "1abc" becomes "_abc".
        id = id.replaceAll("^[0-9]", "_");
        // Inside the class, "+-/" is a range that covers + , - . and /. "Order Date(1)" becomes
        // "Order_Date_1_".
        id = id.replaceAll("[\\r\\n\\[\\]() .,'\"#$=!%+-/*><:]", "_");
        return id;
    }

    public static String rdq(String s) {
        // Collapses doubled single quotes, so "it''s" becomes "it's"; null stays null.
        return s != null ? s.replaceAll("''", "'") : null;
    }

    public static String rq(String s) {
        // Doubles every single quote, the inverse of rdq, so "it's" becomes "it''s".
        return s != null ? s.replaceAll("'", "''") : null;
    }

    public static String formatParameterName(String s) {
        // The first character and the rest are matched against two separate validator patterns and
        // each match becomes "_"; an empty string makes substring(0, 1) throw.
        if (s == null) return null;
        return ParameterMapValidator.NOT_A_TO_Z_OR_UNDERSCORE_PATTERN.matcher(s.substring(0, 1)).replaceFirst("_")
                + ParameterMapValidator.NOT_W_PATTERN.matcher(s.substring(1)).replaceAll("_");
    }

}
