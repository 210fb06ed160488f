package com.brirenex.jasperserver.api.metadata.common.domain;

/** Stand-in for the host server's ResourceVisitor (the server is not part of this program): only the members this code calls. */
public interface ResourceVisitor {
    void visit(Resource resource);
    void visit(String referenceURI);
}
