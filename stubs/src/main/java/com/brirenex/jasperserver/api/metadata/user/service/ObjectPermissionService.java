package com.brirenex.jasperserver.api.metadata.user.service;

/**
 * Stand-in for the host server's ObjectPermissionService (the server is not part of this program): only the members this code calls (none yet).
 */
public interface ObjectPermissionService {
}
