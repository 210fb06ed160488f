package com.brirenex.commons.semantic.tree;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.war.model.TreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;

import java.io.Serializable;
import java.util.List;

/**
 * A repository tree held in memory under root: resources hang under nodes of their parent
 * folders, which are made on demand by getParentFolderNode.
 */
public abstract class BaseTreeDataProvider implements TreeDataProvider, Serializable {
    public static final String FOLDER_TYPE = "com.brirenex.jasperserver.api.metadata.common.domain.Folder";

    protected TreeNode root;

    /**
     * Returns the node of the folder holding the resource at uri, making the missing folder nodes
     * on the way from root; labels come from the repository's folders where it has them.
     */
    protected TreeNode getParentFolderNode(RepositoryService repositoryService, String uri) {
        int last = uri.lastIndexOf('/');
        String folderUri = last <= 0 ? "/" : uri.substring(0, last);
        if ("/".equals(folderUri)) {
            return root;
        }
        TreeNode parent = getParentFolderNode(repositoryService, folderUri);
        TreeNode node = findChild(parent, folderUri);
        if (node == null) {
            String name = folderUri.substring(folderUri.lastIndexOf('/') + 1);
            Folder folder = repositoryService.getFolder(null, folderUri);
            String label = folder != null && folder.getLabel() != null ? folder.getLabel() : name;
            node = new TreeNodeImpl(this, name, label, FOLDER_TYPE, folderUri, 1);
            parent.getChildren().add(node);
        }
        return node;
    }

    private TreeNode findChild(TreeNode parent, String uri) {
        for (Object o : parent.getChildren()) {
            TreeNode child = (TreeNode) o;
            if (uri.equals(child.getUriString())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Makes a root for the repository's "/" folder and hangs under it every file resource of the
     * given file type, each under its folder's node.
     */
    protected void buildFileTree(RepositoryService repositoryService, String fileType) {
        root = new TreeNodeImpl(this, "root", "root", FOLDER_TYPE, "/", 1);
        ResourceLookup[] lookups = repositoryService.findResource(null, FilterCriteria.createFilter(FileResource.class));
        if (lookups == null) {
            return;
        }
        for (ResourceLookup lookup : lookups) {
            Resource resource = repositoryService.getResource(null, lookup.getURIString());
            if (resource instanceof FileResource && fileType.equals(((FileResource) resource).getFileType())) {
                getParentFolderNode(repositoryService, lookup.getURIString()).getChildren().add(
                        new TreeNodeImpl(this, lookup.getName(), lookup.getLabel(), lookup.getResourceType(), lookup.getURIString()));
            }
        }
    }

    /**
     * Finds the node whose URI is uri by walking down from root; null when there is none.
     */
    public TreeNode getNode(ExecutionContext executionContext, String uri, int depth) {
        if (root == null || uri == null) {
            return null;
        }
        TreeNode node = root;
        while (node != null && !uri.equals(node.getUriString())) {
            TreeNode next = null;
            for (Object o : node.getChildren()) {
                TreeNode child = (TreeNode) o;
                String childUri = child.getUriString();
                if (uri.equals(childUri) || uri.startsWith(childUri + "/")) {
                    next = child;
                    break;
                }
            }
            node = next;
        }
        return node;
    }

    public List getChildren(ExecutionContext executionContext, String parentUri, int depth) {
        TreeNode node = getNode(executionContext, parentUri, depth);
        return node == null ? null : node.getChildren();
    }
}
