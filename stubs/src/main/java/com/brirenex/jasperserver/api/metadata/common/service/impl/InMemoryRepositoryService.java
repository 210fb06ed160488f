/*
 * Holds resources in one insertion-ordered map keyed by the URI string each had when last saved;
 * most methods lock the service. getResource hands back a serialized copy, but getFolder returns
 * the stored object and saveResource stores the caller's object itself, so the caller's later
 * changes reach the map. Saving raises the version by one, so a ResourceImpl goes from -1 to 0 on
 * its first save.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceLookupImpl;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Stand-in for the host server's repository (the server is not part of this program): a plain
 * in-memory repository of resources by URI. New resources are made from the configured map of
 * resource interfaces to implementation classes; saving gives a resource a version.
 */
public class InMemoryRepositoryService implements RepositoryService {
    private final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();
    private Map<Class, Class> implementationClasses = new LinkedHashMap<Class, Class>();

    public void setImplementationClasses(Map<Class, Class> implementationClasses) {
        this.implementationClasses = implementationClasses;
    }

    /**
     * The caller gets its own copy, as from a repository that loads resources from storage: changing
     * it changes nothing stored until it is saved.
     */
    public synchronized Resource getResource(ExecutionContext context, String uri) {
        return (Resource) SerializationUtils.clone((Serializable) resources.get(uri));
    }

    public synchronized Resource getResource(ExecutionContext context, String uri, Class resourceType) {
        Resource resource = getResource(context, uri);
        return resourceType.isInstance(resource) ? resource : null;
    }

    public synchronized FileResourceData getResourceData(ExecutionContext context, String uri) {
        Resource resource = resources.get(uri);
        if (!(resource instanceof FileResource)) {
            throw new JSResourceNotFoundException("no file resource at " + uri);
        }
        FileResource file = (FileResource) resource;
        if (file.isReference()) {
            return getResourceData(context, file.getReferenceURI());
        }
        return new FileResourceData(file.getData());
    }

    public synchronized ResourceLookup[] findResource(ExecutionContext context, FilterCriteria criteria) {
        List<ResourceLookup> found = new ArrayList<ResourceLookup>();
        for (Resource resource : resources.values()) {
            if (criteria == null || criteria.matches(resource)) {
                found.add(new ResourceLookupImpl(resource));
            }
        }
        return found.toArray(new ResourceLookup[found.size()]);
    }

    public List getResources(ExecutionContext context, boolean hql, String query) {
        throw new UnsupportedOperationException("the in-memory repository runs no queries");
    }

    /**
     * The stored report units whose data source is the resource at uri, from the current-th on, at most max.
     */
    public synchronized List<ResourceLookup> getDependentResources(ExecutionContext context, String uri, Object searchCriteriaFactory, int current, int max) {
        List<ResourceLookup> found = new ArrayList<ResourceLookup>();
        for (Resource resource : resources.values()) {
            if (resource instanceof ReportUnit && ((ReportUnit) resource).getDataSource() != null
                    && uri.equals(((ReportUnit) resource).getDataSource().getTargetURI())) {
                found.add(new ResourceLookupImpl(resource));
            }
        }
        return found.subList(Math.min(current, found.size()), Math.min(current + max, found.size()));
    }

    public synchronized Folder getFolder(ExecutionContext context, String uri) {
        Resource resource = resources.get(uri);
        return resource instanceof Folder ? (Folder) resource : null;
    }

    public synchronized boolean folderExists(ExecutionContext context, String uri) {
        return getFolder(context, uri) != null;
    }

    public Resource newResource(ExecutionContext context, Class resourceType) {
        Class implementation = implementationClasses.get(resourceType);
        if (implementation == null) {
            throw new IllegalArgumentException("no implementation class for " + resourceType.getName());
        }
        try {
            return (Resource) implementation.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot make a " + implementation.getName(), e);
        }
    }

    public synchronized void saveResource(ExecutionContext context, Resource resource) {
        if (resource.isNew()) {
            resource.setCreationDate(new Date());
        }
        resource.setVersion(resource.getVersion() + 1);
        // Renaming or moving a saved resource and saving it again adds a second entry; the one
        // under the old URI stays until deleteResource removes it.
        resources.put(resource.getURIString(), resource);
    }

    public synchronized void deleteResource(ExecutionContext context, String uri) {
        resources.remove(uri);
    }
}
