package com.brirenex.jasperserver.api.metadata.common.domain;

/** Stand-in for the host server's ListOfValuesItem (the server is not part of this program): only the members this code calls. */
public interface ListOfValuesItem {
    String getLabel();
    void setLabel(String label);
    Object getValue();
    void setValue(Object value);
}
