package com.brirenex.jasperserver.api.metadata.common.service.impl;

/** Stand-in for the host server's RepositorySecurityChecker (the server is not part of this program): only the members this code calls. */
public interface RepositorySecurityChecker {
    boolean isResourceReadable(String uri);
}
