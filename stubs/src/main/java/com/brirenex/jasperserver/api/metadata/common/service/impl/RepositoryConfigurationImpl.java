package com.brirenex.jasperserver.api.metadata.common.service.impl;

import com.brirenex.jasperserver.api.metadata.common.domain.RepositoryConfiguration;

/**
 * Stand-in for the host server's repository configuration (the server is not part of this
 * program): the URIs of the repository's special folders, as configured.
 */
public class RepositoryConfigurationImpl implements RepositoryConfiguration {
    private String publicFolderUri;
    private String tempFolderUri;
    private String organizationsFolderUri;

    public String getPublicFolderUri() { return publicFolderUri; }
    public void setPublicFolderUri(String publicFolderUri) { this.publicFolderUri = publicFolderUri; }
    public String getTempFolderUri() { return tempFolderUri; }
    public void setTempFolderUri(String tempFolderUri) { this.tempFolderUri = tempFolderUri; }
    public String getOrganizationsFolderUri() { return organizationsFolderUri; }
    public void setOrganizationsFolderUri(String organizationsFolderUri) { this.organizationsFolderUri = organizationsFolderUri; }
}
