package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

/** Stand-in for the host server's client-side QueryImpl (the server is not part of this program): only the members this code calls. */
public class QueryImpl extends ResourceImpl implements Query {
    private String language;
    private String sql;
    private ResourceReference dataSource;

    protected Class getImplementingItf() { return Query.class; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public String getSql() { return sql; }
    public void setSql(String sql) { this.sql = sql; }
    public ResourceReference getDataSource() { return dataSource; }
    public void setDataSourceReference(String referenceURI) { this.dataSource = new ResourceReference(referenceURI); }
}
