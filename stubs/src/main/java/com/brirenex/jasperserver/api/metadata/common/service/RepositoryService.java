package com.brirenex.jasperserver.api.metadata.common.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;

import java.util.List;

/**
 * Stand-in for the host server's RepositoryService (the server is not part of this program): only the members this code calls.
 */
public interface RepositoryService {
    /** The resource at uri, or null. */
    Resource getResource(ExecutionContext context, String uri);
    Resource getResource(ExecutionContext context, String uri, Class resourceType);
    /** The data of the file resource at uri; JSResourceNotFoundException when there is none. */
    FileResourceData getResourceData(ExecutionContext context, String uri);
    ResourceLookup[] findResource(ExecutionContext context, FilterCriteria criteria);
    /** Runs a repository query; the in-memory stand-in has no query language. */
    List getResources(ExecutionContext context, boolean hql, String query);
    List<ResourceLookup> getDependentResources(ExecutionContext context, String uri, Object searchCriteriaFactory, int current, int max);
    /** The folder at uri, or null. */
    Folder getFolder(ExecutionContext context, String uri);
    boolean folderExists(ExecutionContext context, String uri);
    /** A new, unsaved resource of the given interface. */
    Resource newResource(ExecutionContext context, Class resourceType);
    void saveResource(ExecutionContext context, Resource resource);
    void deleteResource(ExecutionContext context, String uri);
}
