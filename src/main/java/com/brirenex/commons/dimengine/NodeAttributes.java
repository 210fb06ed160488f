/*
 * Contract for tree node metadata: leaf flag, label, id, and an id range used for containment.
 */
package com.brirenex.commons.dimengine;

public interface NodeAttributes {
    boolean isLeafNode();
    String getLabel();
    public int getId();
    NodeRange getNodeRange();
    void setNodeRange(NodeRange nodeRange);
    boolean containsNodeWithID(int Id);
}
