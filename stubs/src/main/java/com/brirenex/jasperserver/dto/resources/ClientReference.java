package com.brirenex.jasperserver.dto.resources;

/** Stand-in for the host server's ClientReference (the server is not part of this program): only the members this code calls. A reference to a repository resource by URI. */
public class ClientReference implements ClientReferenceableDataSource {
    private String uri;

    public String getUri() {
        return uri;
    }

    public ClientReference setUri(String uri) {
        this.uri = uri;
        return this;
    }
}
