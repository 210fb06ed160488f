package com.brirenex.commons.semantic.tree;

import com.brirenex.jasperserver.war.model.TreeNode;

/**
 * Decides which objects a tree shows as invalid, and marks their nodes.
 */
public interface NodeValidator<T> {
    boolean isValid(T object);
    void setValidState(TreeNode node);
    void setInvalidState(TreeNode node);
}
