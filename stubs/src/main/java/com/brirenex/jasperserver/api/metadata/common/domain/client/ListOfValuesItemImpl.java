package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValuesItem;

import java.io.Serializable;

/** Stand-in for the host server's ListOfValuesItemImpl (the server is not part of this program): only the members this code calls. */
public class ListOfValuesItemImpl implements ListOfValuesItem, Serializable {
    private String label;
    private Object value;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
