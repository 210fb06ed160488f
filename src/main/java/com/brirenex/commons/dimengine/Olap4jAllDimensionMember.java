/*
 * ALL-type member of an OLAP dimension that shows an empty label while keeping its real label
 * reachable, and records the tree node that refers to it.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.formatting.Formatter;

import org.olap4j.Position;

public class Olap4jAllDimensionMember extends Olap4jDimensionMember {
    Olap4jTreeNode referencingTreeNode;
    
    Olap4jAllDimensionMember(Olap4jDimension dim, String name, Position position, String actualName,int depth) {
        super(DimensionMemberType.ALL, dim,name, position, actualName,depth,false);
    }
    
    @Override
    public String getDebugName(){
        // Always reports depth 0, whatever depth was passed in.
        return createDebugName(DimensionMemberType.ALL, getName(), 0);
    }
   
    @Override
    public String getLabel(Formatter f) {
        // Shown blank; getActualLabel gives the underlying label.
        return "";
    }

    @Override
    public boolean containsAll() {
        return true;
    }

      String getActualLabel(Formatter f) {
        return super.getLabel(f);
    }


    public Olap4jTreeNode getReferencingTreeNode() {
        return referencingTreeNode;
    }

    /**
     * Package-private, so only code in this package links the tree node.
     */
    void setReferencingTreeNode(Olap4jTreeNode n){
        referencingTreeNode =n;
    }


    
}
