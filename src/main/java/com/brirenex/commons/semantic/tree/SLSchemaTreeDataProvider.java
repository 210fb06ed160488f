/*
 * Builds the tree lazily on the first getNode call and answers lookups by walking the uri one
 * segment at a time, matching each segment against child ids. addChildren recurses through groups,
 * skipping objects the filter rejects, and gives each node a JSON extra made by extra. Every
 * setter clears root, so the next read rebuilds with the new setting. getNode is synchronized, so
 * two readers on one instance never build the tree at once.
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.war.model.TreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * UI tree of a domain's presentation objects: groups become GROUP_TYPE nodes and items ITEM_TYPE
 * nodes, under a root with uri "/"; a node's uri is its parent's uri plus "/" and its id. The tree
 * is built on first read and again after any setting changes.
 */
public class SLSchemaTreeDataProvider implements TreeDataProvider, Serializable {

    public static final String GROUP_TYPE = "group";
    public static final String ITEM_TYPE = "item";

    /**
     * The UI component the tree is made for; the tree is built the same for each.
     */
    public enum Component { QUERY_BUILDER }

    private final List rootList;
    private SchemaLabelResolver labelResolver;
    private Set<String> constantsResourceIds;
    private Map<String, String> javaTypes;
    private Comparator<TreeNode> comparator;
    private boolean useListPositionForOrder;
    private NodeFilter<PresentationObject> filter;
    /**
     * Null means the tree must be built on the next getNode call.
     */
    private TreeNode root;

    public SLSchemaTreeDataProvider(List rootList, SchemaLabelResolver labelResolver) {
        this.rootList = rootList;
        this.labelResolver = labelResolver;
    }

    public SLSchemaTreeDataProvider(List rootList, SchemaLabelResolver labelResolver, Set<String> constantsResourceIds) {
        this(rootList, labelResolver);
        this.constantsResourceIds = constantsResourceIds;
    }

    /**
     * javaTypes maps resource ids to the java type of the field behind them.
     */
    public SLSchemaTreeDataProvider(List rootList, SchemaLabelResolver labelResolver, Set<String> constantsResourceIds, Map<String, String> javaTypes) {
        this(rootList, labelResolver, constantsResourceIds);
        this.javaTypes = javaTypes;
    }

    /**
     * The comparator orders the children of every node.
     */
    public SLSchemaTreeDataProvider(List rootList, SchemaLabelResolver labelResolver, Comparator<TreeNode> comparator) {
        this(rootList, labelResolver);
        this.comparator = comparator;
    }

    public SLSchemaTreeDataProvider(List rootList, SchemaLabelResolver labelResolver, Component component) {
        this(rootList, labelResolver);
    }

    /**
     * When set, every node carries its position among its siblings as "order".
     */
    public void setUseListPositionForOrder(boolean useListPositionForOrder) {
        this.useListPositionForOrder = useListPositionForOrder;
        root = null;
    }

    public void setLabelResolver(SchemaLabelResolver labelResolver) {
        this.labelResolver = labelResolver;
        root = null;
    }

    public void setFilter(NodeFilter<PresentationObject> filter) {
        this.filter = filter;
        root = null;
    }

    public synchronized TreeNode getNode(ExecutionContext executionContext, String uri, int depth) {
        if (root == null) {
            // The tree is built from rootList as it stands at this moment, so list changes show
            // only after a setter clears root.
            root = new TreeNodeImpl(this, "root", "root", GROUP_TYPE, "/", 1);
            addChildren(root, rootList);
        }
        TreeNode node = root;
        // A null uri and "/" both return the root itself.
        if (uri == null || "/".equals(uri)) {
            return node;
        }
        // The leading slash is stripped before splitting, so "/sales/amount" gives the segments
        // "sales" and "amount". A segment with no matching child at its depth makes the whole
        // lookup return null.
        for (String id : uri.substring(uri.startsWith("/") ? 1 : 0).split("/")) {
            TreeNode next = null;
            for (Object o : node.getChildren()) {
                if (((TreeNode) o).getId().equals(id)) {
                    next = (TreeNode) o;
                    break;
                }
            }
            if (next == null) {
                return null;
            }
            node = next;
        }
        return node;
    }

    public List getChildren(ExecutionContext executionContext, String parentUri, int depth) {
        TreeNode node = getNode(executionContext, parentUri, depth);
        return node == null ? null : node.getChildren();
    }

    private void addChildren(TreeNode parent, List children) {
        if (children == null) {
            return;
        }
        // The root's "/" is replaced by "" so its children get "/sales" rather than "//sales", and
        // a grandchild gets "/sales/amount".
        String parentUri = "/".equals(parent.getUriString()) ? "" : parent.getUriString();
        // Counts only the objects that pass the filter. With children a, b and c where b is
        // filtered, a gets position 0 and c gets position 1.
        int position = 0;
        for (Object o : children) {
            PresentationObject po = (PresentationObject) o;
            if (filter != null && filter.isFiltered(po)) {
                continue;
            }
            TreeNode node = new TreeNodeImpl(this, po.getId(), getLabel(po),
                    po instanceof ItemGroup ? GROUP_TYPE : ITEM_TYPE,
                    parentUri + "/" + po.getId(), extra(po, position++));
            // A group's subtree is filled before the group node is attached, recursing as deep as
            // the groups nest.
            if (po instanceof ItemGroup) {
                addChildren(node, ((ItemGroup) po).getChildren());
            }
            parent.getChildren().add(node);
        }
        // Each recursive call sorts its own parent's children, so the comparator applies at every
        // level. The "order" values were fixed before sorting, so they keep list position, not
        // sorted position.
        if (comparator != null) {
            Collections.sort(parent.getChildren(), comparator);
        }
    }

    private String getLabel(PresentationObject po) {
        if (labelResolver != null) {
            return labelResolver.getPresentationObjectLabel(po);
        }
        // Without a resolver the label falls back to the id when the object has no label.
        return po.getLabel() != null ? po.getLabel() : po.getId();
    }

    private com.brirenex.jasperserver.war.model.JSONObject extra(PresentationObject po, int position) {
        JSONObject json = new JSONObject();
        json.put("resourceId", po.getResourceId());
        // The resolver supplies the description when set; otherwise the object's own description
        // is used, and a null one is left out.
        String description = labelResolver != null ? labelResolver.getPresentationObjectDescription(po) : po.getDescription();
        if (description != null) {
            json.put("description", description);
        }
        if (po instanceof Item) {
            Item item = (Item) po;
            json.put("objectType", item.getObjectType());
            json.put("dimensionOrMeasure", item.getDimensionOrMeasure());
            json.put("defaultMask", item.getDefaultMask());
            json.put("defaultAgg", item.getDefaultAgg());
        }
        // Constants and java types are both matched by resource id, not by presentation id.
        if (constantsResourceIds != null && constantsResourceIds.contains(po.getResourceId())) {
            json.put("isConstant", "true");
        }
        if (javaTypes != null && javaTypes.get(po.getResourceId()) != null) {
            json.put("javaType", javaTypes.get(po.getResourceId()));
        }
        if (useListPositionForOrder) {
            json.put("order", position);
        }
        // The JSON is serialized once here, and the returned object always hands back this same
        // text, so the node's extra does not change until the tree is rebuilt.
        final String text = json.toString();
        return new com.brirenex.jasperserver.war.model.JSONObject() {
            public String toJSONString() {
                return text;
            }
        };
    }
}
