package com.brirenex.jasperserver.api.metadata.common.service;

/**
 * Stand-in for the host server's RepositoryService (the server is not part of this program): only the members this code calls (none yet).
 */
public interface RepositoryService {
}
