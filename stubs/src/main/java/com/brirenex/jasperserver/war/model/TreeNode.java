package com.brirenex.jasperserver.war.model;

import java.util.List;

/** Stand-in for the host server's web-UI TreeNode (the server is not part of this program): only the members this code calls. */
public interface TreeNode extends JSONObject {
    String getId();
    String getLabel();
    String getType();
    String getUriString();
    List getChildren();
    void setFontColor(String fontColor);
    JSONObject getExtraProperty();
}
