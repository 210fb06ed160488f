package com.brirenex.jasperserver.api.metadata.common.domain;

/** Stand-in for the host server's Query resource (the server is not part of this program): only the members this code calls. */
public interface Query extends Resource {
    String getLanguage();
    void setLanguage(String language);
    String getSql();
    void setSql(String sql);
    ResourceReference getDataSource();
    void setDataSourceReference(String referenceURI);
}
