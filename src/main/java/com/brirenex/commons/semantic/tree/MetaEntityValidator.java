/*
 * Marks tree nodes valid or invalid through a font color and an "isInvalid" flag in the node's
 * JSON extra property. isValid treats an entity as invalid when its id is a key of the map; the
 * map values are not read, and a null map makes every entity valid. The two setters round-trip the
 * extra property through org.json and replace it with a wrapper over the edited JSON.
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;

import java.util.Map;

import org.json.JSONObject;

public class MetaEntityValidator implements NodeValidator<MetaEntity> {

    private Map<String, String> invalidEntityIds;
    private String validFontColor;
    private String invalidFontColor;

    public MetaEntityValidator(Map<String, String> invalidEntityIds, String validFontColor, String invalidFontColor) {
        this.invalidEntityIds = invalidEntityIds;
        this.validFontColor = validFontColor;
        this.invalidFontColor = invalidFontColor;
    }

    public boolean isValid(MetaEntity o) {
        boolean valid = true;
        if (invalidEntityIds != null) {
            valid = !invalidEntityIds.containsKey(o.getId());
        }
        return valid;
    }

    public void setValidState(TreeNode node) {
        // The color is set before the try block, so it is applied even when the JSON step fails.
        node.setFontColor(validFontColor);
        try {
            JSONObject json = new JSONObject(node.getExtraProperty().toJSONString());
            // A node whose extra property is null, whose text does not parse, or which is not a
            // TreeNodeImpl throws inside this block, and the exception is swallowed, leaving the
            // extra property as it was.
            json.remove("isInvalid");
            ((TreeNodeImpl) node).setExtraProperty(new com.brirenex.jasperserver.war.model.JSONObject() {
                public String toJSONString() {
                    return json.toString();
                }
            });
        } catch (Exception e) {
        }
    }

    public void setInvalidState(TreeNode node) {
        node.setFontColor(invalidFontColor);
        try {
            JSONObject json = new JSONObject(node.getExtraProperty().toJSONString());
            // The flag is stored as the string "true", not a JSON boolean.
            json.put("isInvalid", Boolean.TRUE.toString());
            ((TreeNodeImpl) node).setExtraProperty(new com.brirenex.jasperserver.war.model.JSONObject() {
                public String toJSONString() {
                    return json.toString();
                }
            });
        } catch (Exception e) {
        }
    }
}
