/*
 * Compares axis header tree nodes for sorting by header: measure nodes compare equal so their
 * order is left alone, and two olap4j data members are ordered by their getValue results, flipped
 * when the transformation is descending.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;

public class OlapAxisHeaderSorter extends AxisHeaderSorter {
	public OlapAxisHeaderSorter(SortAxisByHeader xform, DimensionDataSet dds) { super(xform, dds); }

	@Override
	public int compare(TreeNode n1, TreeNode n2) {
		//always leave the measures tree alone
		if(n1.getMember().getDimensionMemberType() == DimensionMember.DimensionMemberType.MEASURE || n2.getMember().getDimensionMemberType() == DimensionMember.DimensionMemberType.MEASURE){
			return 0;
		}

		// ALL, placeholder and non-olap4j nodes go before data members whichever direction is
		// chosen.
		int directionFactor = getTransformation().isAscending() ? 1 : -1;
		// Two nodes that are not data members compare equal to each other.
		if( ! isOLAPNonAllDimensionMember(n1) ){ return isOLAPNonAllDimensionMember(n2) ? -1 : 0; }
		if( ! isOLAPNonAllDimensionMember(n2) ){ return 1;	}
		// Example: values 3 and 5 give a negative result when ascending and a positive one when
		// descending.
		return getValue(n1).compareTo(getValue(n2)) * directionFactor;
	}
	
	private boolean isOLAPNonAllDimensionMember(TreeNode node) {
		return (node.getMember() instanceof Olap4jDimensionMember) && node.getMember().getDimensionMemberType() != DimensionMember.DimensionMemberType.ALL && node.getMember().getDimensionMemberType() != DimensionMember.DimensionMemberType.EMPTY_PLACEHOLDER;
	}
}
