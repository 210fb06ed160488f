/*
 * A PARENT-typed member whose label is taken from an ALL member. Once setAllTreeNode links it to a
 * tree node holding an Olap4jAllDimensionMember, getLabel delegates to that member's actual label,
 * and the actual name is copied from it.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.formatting.Formatter;

public class Olap4jParentDimensionMember extends Olap4jDimensionMember {

    private Olap4jTreeNode allTreeNode = null;

    Olap4jParentDimensionMember(Olap4jDimension dim, String rootName){
        super(DimensionMember.DimensionMemberType.PARENT, dim, rootName, null, "", /* queryLevelDepth = */0, false);
    }

    @Override
    public String getDebugName() {
      return createDebugName(DimensionMember.DimensionMemberType.PARENT,getName(),0);
    }

    @Override
    public String getLabel(Formatter f) {
      // Before setAllTreeNode has run, the label is the empty string.
      if( allTreeNode == null ){
        return "";  // Should I return null here ?  We 'should' have the value...
      }
      // A linked node holding any other member type is a hard error rather than a fallback to this
      // member's own name.
      if( !(allTreeNode.getMember() instanceof Olap4jAllDimensionMember) ){
        throw new RuntimeException("Error !  expected to find an Olap4jAllDimensionMember instead we got an instance of '"+ allTreeNode.getMember().getClass().getName() +"'");
      }
      Olap4jAllDimensionMember referencedDM = (Olap4jAllDimensionMember)allTreeNode.getMember();
      return referencedDM.getActualLabel(f);
    }

    @Override
    public boolean isAll() {
      return false;
    }

    /**
     * The node must carry a non-null member, because its actual name replaces the empty actual
     * name given by the constructor.
     */
    void setAllTreeNode(Olap4jTreeNode n){
      allTreeNode = n;
      this.memberActualName = n.getMember().getActualName();
    }

    public Olap4jTreeNode getAllTreeNode(){
      return allTreeNode;
    }

}
