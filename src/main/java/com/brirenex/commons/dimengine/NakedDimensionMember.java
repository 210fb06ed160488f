/*
 * Member with no dimension, defined only by the row set it is given and typed NAKED.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.intset.IntSet;

public class NakedDimensionMember extends ColumnBasedDimensionMemberImpl {

    protected NakedDimensionMember(IntSet set) {
        super(null);
        setRowSet(set);
        setType(DimensionMember.DimensionMemberType.NAKED);
    }
}
