/*
 * Base contract for schema objects: an id, plus copying state from another object.
 */
package com.brirenex.commons.semantic;

public interface SemanticObject {
    String getId();
    void setId(String id);
    void copyFrom(SemanticObject su);
}
