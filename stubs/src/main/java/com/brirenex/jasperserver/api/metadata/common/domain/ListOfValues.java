package com.brirenex.jasperserver.api.metadata.common.domain;

/** Stand-in for the host server's ListOfValues resource (the server is not part of this program): only the members this code calls. */
public interface ListOfValues extends Resource {
    ListOfValuesItem[] getValues();
    void addValue(ListOfValuesItem item);
}
