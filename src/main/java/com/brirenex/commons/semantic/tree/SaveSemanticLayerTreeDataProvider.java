package com.brirenex.commons.semantic.tree;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;

/**
 * Repository tree of the folders a domain or topic can be saved into.
 */
public class SaveSemanticLayerTreeDataProvider extends BaseTreeDataProvider {
    public SaveSemanticLayerTreeDataProvider(RepositoryService repositoryService) {
        root = new TreeNodeImpl(this, "root", "root", FOLDER_TYPE, "/", 1);
        ResourceLookup[] lookups = repositoryService.findResource(null, FilterCriteria.createFilter(Folder.class));
        if (lookups != null) {
            for (ResourceLookup lookup : lookups) {
                // the parent chain is made on demand; asking for a child makes the folder's own node
                getParentFolderNode(repositoryService, lookup.getURIString() + "/-");
            }
        }
    }
}
