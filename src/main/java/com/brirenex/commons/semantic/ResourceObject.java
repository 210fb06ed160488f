package com.brirenex.commons.semantic;

import java.util.List;

/**
 * A semantic object placed in a tree of resources, with a parent and child resources, and able to
 * validate itself.
 */
public interface ResourceObject extends SemanticObject {
    void setResources(List<ResourceObject> resources);
    ResourceObject getParent();
    List<ResourceObject> getResources();
    ResourceObject getResourceObjectById(String id);
    String getPath();

    /**
     * Validate this object. Return list of strings with error messages
     * If object is valid, return null or empty list
     * @return List of error messages or null if valid
     */
    List<String> validate();
}
