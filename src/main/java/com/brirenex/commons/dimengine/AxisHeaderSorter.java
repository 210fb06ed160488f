/*
 * Orders axis tree nodes by their header. Numeric member values compare as numbers, day-of-week
 * members by their range index, and all other members by name. The All member sorts after every
 * other node in either direction. An empty-string key sorts first when ascending and last when
 * descending.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.axistransform.BaseNodeSorter;
import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;

public class AxisHeaderSorter extends BaseNodeSorter<SortAxisByHeader> {

	public AxisHeaderSorter(SortAxisByHeader xform, DimensionDataSet dds) {
		super(xform, dds);
	}

	/**
	 * The numeric test accepts values whose class, or whose direct superclass, is Number, such as
	 * Integer or BigDecimal.
	 */
	Comparable getValue(TreeNode node) {
		Comparable val;
		if ((node.getMember().getValue() != null) &&
				((node.getMember().getValue().getClass().getSuperclass().equals(Number.class)) ||
				node.getMember().getValue().getClass().equals(Number.class))) {
			val = (Comparable) node.getMember().getValue();
		} else if (node.getMember().getCategorizer() instanceof DayOfWeekCategorizer) {
			val = ((RangeDimensionMember)node.getMember()).getIndex();
		} else {
			val = node.getMember().getName();
		}
		return val;
	}

	@Override
	public int compare(TreeNode n1, TreeNode n2) {
		int directionFactor = getTransformation().isAscending() ? 1 : -1;
		int result = 0;

    	Comparable v1, v2;

    	if (n1.getMember().isAll()) {
	        return 1;
    	}

    	if (n2.getMember().isAll()) {
	        return -1;
    	}

    	v1 = getValue(n1);
    	v2 = getValue(n2);
    	if (v1.equals("")) return -1 * directionFactor;
    	if (v2.equals("")) return 1 * directionFactor;

    	result = v1.compareTo(v2) * directionFactor;

		return result;
	}

}
