package com.brirenex.jasperserver.api.engine.jasperreports.util;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;

/** Stand-in for the host server's RepositoryResourceKey (the server is not part of this program): only the members this code calls. Names a file resource to serve. */
public class RepositoryResourceKey {
    private final FileResource fileResource;

    public RepositoryResourceKey(FileResource fileResource) {
        this.fileResource = fileResource;
    }

    public FileResource getFileResource() {
        return fileResource;
    }
}
