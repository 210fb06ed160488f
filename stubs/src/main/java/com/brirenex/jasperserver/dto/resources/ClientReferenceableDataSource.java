package com.brirenex.jasperserver.dto.resources;

/** Stand-in for the host server's ClientReferenceableDataSource (the server is not part of this program): only the members this code calls. */
public interface ClientReferenceableDataSource {
    String getUri();
}
