package com.brirenex.jasperserver.api.metadata.user.domain.impl.client;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;

/** Stand-in for the host server's TenantImpl (the server is not part of this program): a tenant's id and the URI of its repository folder. */
public class TenantImpl implements Tenant {
    private String id;
    private String tenantFolderUri;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTenantFolderUri() { return tenantFolderUri; }
    public void setTenantFolderUri(String tenantFolderUri) { this.tenantFolderUri = tenantFolderUri; }
}
