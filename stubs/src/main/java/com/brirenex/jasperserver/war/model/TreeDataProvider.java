package com.brirenex.jasperserver.war.model;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;

import java.util.List;

/** Stand-in for the host server's web-UI TreeDataProvider (the server is not part of this program): only the members this code calls. */
public interface TreeDataProvider {
    TreeNode getNode(ExecutionContext executionContext, String uri, int depth);
    List getChildren(ExecutionContext executionContext, String parentUri, int depth);
}
