package com.brirenex.jasperserver.api.metadata.common.domain;

import java.util.Date;

/**
 * Stand-in for the host server's repository Resource (the server is not part of this program): only the members this code calls.
 */
public interface Resource {
    String getName();
    void setName(String name);
    String getLabel();
    void setLabel(String label);
    String getDescription();
    void setDescription(String description);
    /** The folder URI, e.g. "/public". */
    String getParentFolder();
    void setParentFolder(String parentFolder);
    /** The parent folder URI; same as getParentFolder. */
    String getParentURI();
    /** Parent folder URI plus "/" plus name. */
    String getURIString();
    /** Same as getURIString. */
    String getURI();
    /** The name of the resource's interface, e.g. "...common.domain.FileResource". */
    String getResourceType();
    int getVersion();
    void setVersion(int version);
    boolean isNew();
    Date getCreationDate();
    void setCreationDate(Date creationDate);
    void accept(ResourceVisitor visitor);
}
