package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;

/** Stand-in for the host server's ResourceLookupImpl (the server is not part of this program): only the members this code calls. A light copy of a resource's identity. */
public class ResourceLookupImpl extends ResourceImpl implements ResourceLookup {
    private final String resourceType;

    public ResourceLookupImpl(Resource resource) {
        this.resourceType = resource.getResourceType();
        setName(resource.getName());
        setLabel(resource.getLabel());
        setDescription(resource.getDescription());
        setParentFolder(resource.getParentFolder());
        setVersion(resource.getVersion());
        setCreationDate(resource.getCreationDate());
    }

    protected Class getImplementingItf() {
        return ResourceLookup.class;
    }

    public String getParentPath() {
        return getParentFolder();
    }

    public String getResourceType() {
        return resourceType;
    }
}
