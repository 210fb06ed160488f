/*
 * Holds a tree node's leaf flag, label, id and id range, and tests whether an id falls within that
 * range.
 */
package com.brirenex.commons.dimengine;

import java.io.Serializable;

public class NodeAttributesImpl implements NodeAttributes, Serializable {
    /**
     * A new node counts as a leaf with an empty label until told otherwise.
     */
    private boolean isLeafNode=true;
    private String label = "";
    private NodeRange nodeRange;
    /**
     * Neither constructor sets the id, so it stays 0 until setId is called.
     */
    private int id;

    public NodeAttributesImpl() {
        super();
    }
    public NodeAttributesImpl(boolean isleaf, String label, NodeRange nodeRange){
        isLeafNode = isleaf;
        this.label = label;
        this.nodeRange = nodeRange;
    }

    public  boolean isLeafNode(){
        return isLeafNode;
    }

    public String getLabel(){
        return label;
    }

    public NodeRange getNodeRange(){
        return nodeRange;
    }

    /**
     * Both bounds are inclusive, so a range 3 to 7 contains 3 and 7. A range must be set first; a
     * null range throws NullPointerException.
     */
    public boolean containsNodeWithID(int Id){
        return ( (Id <= nodeRange.getUpperIndex()) && (Id >= nodeRange.getLowerIndex()) );
    }

    public void setLeafNode(boolean isLeafNode) {
        this.isLeafNode = isLeafNode;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNodeRange(NodeRange nodeRange) {
        this.nodeRange = nodeRange;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
