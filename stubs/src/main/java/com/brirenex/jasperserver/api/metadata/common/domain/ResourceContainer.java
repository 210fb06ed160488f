package com.brirenex.jasperserver.api.metadata.common.domain;

import java.util.List;

/** Stand-in for the host server's ResourceContainer (the server is not part of this program): only the members this code calls. */
public interface ResourceContainer extends Resource {
    List<ResourceReference> getResources();
    void addResource(FileResource resource);
}
