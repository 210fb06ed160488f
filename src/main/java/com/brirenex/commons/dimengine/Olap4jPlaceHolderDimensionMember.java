/*
 * An EMPTY_PLACEHOLDER member with no dimension and an always-empty label.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.formatting.Formatter;

public class Olap4jPlaceHolderDimensionMember extends Olap4jDimensionMember {

    /**
     * Used only in the debug name, which Olap4jTreeNode.getKey returns, so placeholders at
     * different depths get different keys.
     */
    private int placeholderDepth;

    Olap4jPlaceHolderDimensionMember(String rootName, int placeholderDepth){
        super(DimensionMember.DimensionMemberType.EMPTY_PLACEHOLDER, null, rootName, null, "", /* queryLevelDepth = */0, false);
        this.placeholderDepth = placeholderDepth;
    }

    @Override
    public String getLabel(Formatter f) {
      return "";
    }

    @Override
    public String getDebugName(){
        return createDebugName(DimensionMember.DimensionMemberType.EMPTY_PLACEHOLDER,getName(),placeholderDepth);
    }

}
