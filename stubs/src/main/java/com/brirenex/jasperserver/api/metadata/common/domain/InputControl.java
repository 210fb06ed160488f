package com.brirenex.jasperserver.api.metadata.common.domain;

/** Stand-in for the host server's InputControl resource (the server is not part of this program): only the members this code calls. */
public interface InputControl extends Resource {
    byte TYPE_BOOLEAN = 1;
    byte TYPE_SINGLE_VALUE = 2;
    byte TYPE_SINGLE_SELECT_LIST_OF_VALUES = 3;
    byte TYPE_SINGLE_SELECT_QUERY = 4;
    byte TYPE_MULTI_VALUE = 5;
    byte TYPE_MULTI_SELECT_LIST_OF_VALUES = 6;
    byte TYPE_MULTI_SELECT_QUERY = 7;
    byte TYPE_MULTI_SELECT_LIST_OF_VALUES_CHECKBOX = 10;

    byte getInputControlType();
    void setInputControlType(byte type);
    boolean isMandatory();
    void setMandatory(boolean mandatory);
    boolean isVisible();
    void setVisible(boolean visible);
    boolean isReadOnly();
    void setReadOnly(boolean readOnly);
    DataType getDataType();
    void setDataType(DataType dataType);
    ListOfValues getListOfValues();
    void setListOfValues(ListOfValues listOfValues);
    ResourceReference getQuery();
    void setQuery(ResourceReference query);
    String getQueryValueColumn();
    void setQueryValueColumn(String column);
}
