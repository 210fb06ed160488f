package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValuesItem;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host server's ListOfValuesImpl (the server is not part of this program): only the members this code calls. */
public class ListOfValuesImpl extends ResourceImpl implements ListOfValues {
    private final List<ListOfValuesItem> values = new ArrayList<ListOfValuesItem>();

    protected Class getImplementingItf() { return ListOfValues.class; }
    public ListOfValuesItem[] getValues() { return values.toArray(new ListOfValuesItem[values.size()]); }
    public void addValue(ListOfValuesItem item) { values.add(item); }
}
