package com.brirenex.commons.semantic.tree;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

/**
 * Repository tree of the properties files a domain can take as label bundles.
 */
public class SelectBundleTreeDataProvider extends BaseTreeDataProvider {
    public SelectBundleTreeDataProvider(RepositoryService repositoryService) {
        buildFileTree(repositoryService, "prop");
    }
}
