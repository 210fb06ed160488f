package com.brirenex.commons.semantic.tree;

/**
 * Decides which objects a tree leaves out.
 */
public interface NodeFilter<T> {
    boolean isFiltered(T object);
}
