package com.brirenex.jasperserver.api.metadata.common.domain;

/** Stand-in for the host server's DataType resource (the server is not part of this program): only the members this code calls. */
public interface DataType extends Resource {
    byte TYPE_TEXT = 1;
    byte TYPE_NUMBER = 2;
    byte TYPE_DATE = 3;
    byte TYPE_DATE_TIME = 4;
    byte TYPE_TIME = 5;

    byte getDataTypeType();
    void setDataTypeType(byte type);
}
