package com.brirenex.jasperserver.api.metadata.user.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;

/** Stand-in for the host server's TenantService (the server is not part of this program): only the members this code calls. */
public interface TenantService {
    Tenant getTenant(ExecutionContext context, String tenantId);
}
