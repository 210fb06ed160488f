package com.brirenex.jasperserver.api.metadata.common.domain;

import java.io.Serializable;

/**
 * Stand-in for the host server's ResourceReference (the server is not part of this program): only the members this code calls.
 * Either holds a resource (local) or names one by repository URI.
 */
public class ResourceReference implements Serializable {
    private Resource localResource;
    private String referenceURI;

    public ResourceReference(Resource localResource) {
        this.localResource = localResource;
    }

    public ResourceReference(String referenceURI) {
        this.referenceURI = referenceURI;
    }

    public boolean isLocal() {
        return localResource != null;
    }

    public Resource getLocalResource() {
        return localResource;
    }

    public void setLocalResource(Resource localResource) {
        this.localResource = localResource;
        this.referenceURI = null;
    }

    public String getReferenceURI() {
        return referenceURI;
    }

    public void setReference(String referenceURI) {
        this.referenceURI = referenceURI;
        this.localResource = null;
    }

    /** The URI of what the reference points to, local or not. */
    public String getTargetURI() {
        return isLocal() ? localResource.getURIString() : referenceURI;
    }

    public void accept(ResourceVisitor visitor) {
        if (isLocal()) {
            visitor.visit(localResource);
        } else {
            visitor.visit(referenceURI);
        }
    }
}
