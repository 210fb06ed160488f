package com.brirenex.jasperserver.api.metadata.user.domain;

/** Stand-in for the host server's Tenant (the server is not part of this program): only the members this code calls. */
public interface Tenant {
    String getId();
    String getTenantFolderUri();
}
