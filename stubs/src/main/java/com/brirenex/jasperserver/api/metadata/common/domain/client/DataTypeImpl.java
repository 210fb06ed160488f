package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.DataType;

/** Stand-in for the host server's DataTypeImpl (the server is not part of this program): only the members this code calls. */
public class DataTypeImpl extends ResourceImpl implements DataType {
    private byte dataTypeType;

    protected Class getImplementingItf() { return DataType.class; }
    public byte getDataTypeType() { return dataTypeType; }
    public void setDataTypeType(byte type) { this.dataTypeType = type; }
}
