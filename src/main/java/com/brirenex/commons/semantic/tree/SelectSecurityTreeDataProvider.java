package com.brirenex.commons.semantic.tree;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

/**
 * Repository tree of the XML files a domain can take as its security file.
 */
public class SelectSecurityTreeDataProvider extends BaseTreeDataProvider {
    public SelectSecurityTreeDataProvider(RepositoryService repositoryService) {
        buildFileTree(repositoryService, "xml");
    }
}
