package com.brirenex.jasperserver.api.metadata.user.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server's TenantService (the server is not part of this program): the
 * configured tenants, looked up by id; null for an id none of them has.
 */
public class InMemoryTenantService implements TenantService {
    private List<Tenant> tenants = new ArrayList<Tenant>();

    public void setTenants(List<Tenant> tenants) {
        this.tenants = tenants;
    }

    public Tenant getTenant(ExecutionContext context, String tenantId) {
        for (Tenant tenant : tenants) {
            if (tenant.getId().equals(tenantId)) {
                return tenant;
            }
        }
        return null;
    }
}
