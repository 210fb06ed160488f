package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceVisitor;

import java.io.Serializable;
import java.util.Date;

/**
 * Stand-in for the host server's client-side ResourceImpl (the server is not part of this program): only the members this code calls.
 * Plain bean base of the resource stand-ins; a resource is new until its version is set.
 */
public abstract class ResourceImpl implements Resource, Serializable {
    public static final int VERSION_NEW = -1;

    private String name;
    private String label;
    private String description;
    private String parentFolder;
    private int version = VERSION_NEW;
    private Date creationDate;

    /** The interface the resource type is named after. */
    protected abstract Class getImplementingItf();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getParentFolder() { return parentFolder; }
    public void setParentFolder(String parentFolder) { this.parentFolder = parentFolder; }
    public String getParentURI() { return parentFolder; }

    public String getURIString() {
        if (parentFolder == null) {
            return "/" + name;
        }
        return (parentFolder.endsWith("/") ? parentFolder : parentFolder + "/") + name;
    }

    public String getURI() { return getURIString(); }
    public String getResourceType() { return getImplementingItf().getName(); }
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public boolean isNew() { return version == VERSION_NEW; }
    public Date getCreationDate() { return creationDate; }
    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }

    public void accept(ResourceVisitor visitor) {
        visitor.visit(this);
    }
}
