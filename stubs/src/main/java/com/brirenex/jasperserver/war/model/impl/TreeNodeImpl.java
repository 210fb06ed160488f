package com.brirenex.jasperserver.war.model.impl;

import com.brirenex.jasperserver.war.model.JSONObject;
import com.brirenex.jasperserver.war.model.TreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host server's web-UI TreeNodeImpl (the server is not part of this program): only the members this code calls.
 * A node of a UI tree; toJSONString writes the node with its children as JSON.
 */
public class TreeNodeImpl implements TreeNode {
    private final String id;
    private final String label;
    private final String type;
    private final String uri;
    private final int hasChilds;
    private final List children = new ArrayList();
    private JSONObject extraProperty;
    private String fontColor;

    public TreeNodeImpl(TreeDataProvider dataProvider, String id, String label, String type, String uri, int hasChilds, JSONObject extraProperty) {
        this.id = id;
        this.label = label;
        this.type = type;
        this.uri = uri;
        this.hasChilds = hasChilds;
        this.extraProperty = extraProperty;
    }

    public TreeNodeImpl(TreeDataProvider dataProvider, String id, String label, String type, String uri, int hasChilds) {
        this(dataProvider, id, label, type, uri, hasChilds, null);
    }

    public TreeNodeImpl(TreeDataProvider dataProvider, String id, String label, String type, String uri) {
        this(dataProvider, id, label, type, uri, 0, null);
    }

    public TreeNodeImpl(TreeDataProvider dataProvider, String id, String label, String type, String uri, JSONObject extraProperty) {
        this(dataProvider, id, label, type, uri, 0, extraProperty);
    }

    public String getId() { return id; }
    public String getLabel() { return label; }
    public String getType() { return type; }
    public String getUriString() { return uri; }
    public List getChildren() { return children; }
    public void setFontColor(String fontColor) { this.fontColor = fontColor; }
    public JSONObject getExtraProperty() { return extraProperty; }
    public void setExtraProperty(JSONObject extraProperty) { this.extraProperty = extraProperty; }

    public String toJSONString() {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"id\":").append(org.json.JSONObject.quote(id));
        sb.append(",\"label\":").append(org.json.JSONObject.quote(label));
        sb.append(",\"type\":").append(org.json.JSONObject.quote(type));
        sb.append(",\"uri\":").append(org.json.JSONObject.quote(uri));
        sb.append(",\"isLoaded\":").append(hasChilds != 0 || !children.isEmpty());
        if (fontColor != null) {
            sb.append(",\"fontColor\":").append(org.json.JSONObject.quote(fontColor));
        }
        if (extraProperty != null) {
            sb.append(",\"extra\":").append(extraProperty.toJSONString());
        }
        sb.append(",\"children\":[");
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            sb.append(((TreeNode) it.next()).toJSONString());
            if (it.hasNext()) sb.append(",");
        }
        sb.append("]}");
        return sb.toString();
    }
}
