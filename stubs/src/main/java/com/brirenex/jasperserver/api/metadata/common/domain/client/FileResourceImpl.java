package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;

/**
 * Stand-in for the host server's FileResourceImpl (the server is not part of this program): only the members this code calls.
 * A file held in memory, or a reference to another file resource by URI.
 */
public class FileResourceImpl extends ResourceImpl implements FileResource {
    private String fileType;
    private byte[] data;
    private String referenceURI;

    protected Class getImplementingItf() { return FileResource.class; }
    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    public boolean hasData() { return data != null; }
    public boolean isReference() { return referenceURI != null; }
    public String getReferenceURI() { return referenceURI; }
    public void setReferenceURI(String referenceURI) { this.referenceURI = referenceURI; }
}
