package com.brirenex.jasperserver.api.metadata.common.domain;

/** Stand-in for the host server's RepositoryConfiguration (the server is not part of this program): only the members this code calls. */
public interface RepositoryConfiguration {
    String getPublicFolderUri();
    String getTempFolderUri();
    String getOrganizationsFolderUri();
}
