/*
 * A plain bean for an input control: each getter returns what its setter last stored, so a new
 * control has type 0, is not mandatory, visible or read-only, and holds null references.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.DataType;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host server's InputControlImpl (the server is not part of this program): only the members this code calls. */
public class InputControlImpl extends ResourceImpl implements InputControl {
    private byte inputControlType;
    private boolean mandatory;
    private boolean visible;
    private boolean readOnly;
    private DataType dataType;
    private ListOfValues listOfValues;
    private ResourceReference query;
    private String queryValueColumn;
    private final List<String> queryVisibleColumns = new ArrayList<String>();

    protected Class getImplementingItf() { return InputControl.class; }
    public byte getInputControlType() { return inputControlType; }
    public void setInputControlType(byte type) { this.inputControlType = type; }
    public boolean isMandatory() { return mandatory; }
    public void setMandatory(boolean mandatory) { this.mandatory = mandatory; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    public DataType getDataType() { return dataType; }
    public void setDataType(DataType dataType) { this.dataType = dataType; }
    public ListOfValues getListOfValues() { return listOfValues; }
    public void setListOfValues(ListOfValues listOfValues) { this.listOfValues = listOfValues; }
    public ResourceReference getQuery() { return query; }
    public void setQuery(ResourceReference query) { this.query = query; }
    public String getQueryValueColumn() { return queryValueColumn; }
    public void setQueryValueColumn(String column) { this.queryValueColumn = column; }
    public void addQueryVisibleColumn(String column) { queryVisibleColumns.add(column); }
}
