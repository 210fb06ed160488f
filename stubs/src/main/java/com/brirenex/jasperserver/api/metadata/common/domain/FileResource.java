package com.brirenex.jasperserver.api.metadata.common.domain;

/** Stand-in for the host server's FileResource (the server is not part of this program): only the members this code calls. */
public interface FileResource extends Resource {
    String getFileType();
    void setFileType(String fileType);
    byte[] getData();
    void setData(byte[] data);
    boolean hasData();
    boolean isReference();
    String getReferenceURI();
    void setReferenceURI(String referenceURI);
}
