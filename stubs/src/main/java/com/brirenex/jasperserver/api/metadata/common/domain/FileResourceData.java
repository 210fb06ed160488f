package com.brirenex.jasperserver.api.metadata.common.domain;

/** Stand-in for the host server's FileResourceData (the server is not part of this program): only the members this code calls. */
public class FileResourceData {
    private final byte[] data;

    public FileResourceData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
