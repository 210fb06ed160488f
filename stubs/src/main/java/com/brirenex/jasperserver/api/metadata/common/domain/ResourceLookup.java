package com.brirenex.jasperserver.api.metadata.common.domain;

/** Stand-in for the host server's ResourceLookup (the server is not part of this program): only the members this code calls. */
public interface ResourceLookup extends Resource {
    /** The URI of the folder holding the resource. */
    String getParentPath();
}
