/*
 * Orders axis tree nodes by a measure value for a SortAxisByMeasure transform. Olap4jTreeNode
 * arguments are first reduced to their representative leaf. ALL and EMPTY_PLACEHOLDER nodes sort
 * ahead of the rest, and the remaining values compare as BigDecimal, negated when the transform is
 * descending.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.axistransform.SortAxisByMeasure;

public class OlapAxisSorter extends AxisSorter {
	public OlapAxisSorter(SortAxisByMeasure xform, DimensionDataSet dds) {
		super(xform, dds);
	}
	
	private TreeNode getLeafNode(TreeNode node) {
		if (node instanceof Olap4jTreeNode) {
			return ((Olap4jTreeNode)node).getLeafNode();
		}
		return node;
	}

	@Override
	public int compare(TreeNode o1, TreeNode o2) {
		TreeNode n1 = getLeafNode(o1);
	    TreeNode n2 = getLeafNode(o2);
	    
		// Only n1's leaf is checked; if it is a measure, the pair compares equal.
		if (n1.getMember().isMeasure()) {
			// measure nodes are left in their order
		    return 0;
		}

		// The ALL check uses the original nodes, not their leaves.
		boolean isAllMeasureNode1 = isAllMemberMeasureNode(o1);
		boolean isAllMeasureNode2 = isAllMemberMeasureNode(o2);
		if (isAllMeasureNode1 && !isAllMeasureNode2) return -1;
		if (isAllMeasureNode2 && !isAllMeasureNode1) return 1;
		
		Number v1 = (Number)getValue(n1);
		Number v2 = (Number)getValue(n2);
		int directionFactor = getTransformation().isAscending() ? 1 : -1;
		// Both null gives 0. Otherwise null counts as smaller, so ascending puts nulls first and
		// descending puts them last.
		if (v1 == null || v2 == null) {
			return ((v1 == v2) ? 0 : ((v2 == null) ? 1 : -1)) * directionFactor;
		}
		return toBigDecimal(v1).compareTo(toBigDecimal(v2)) * directionFactor;
	}
	
	/**
	 * For sorting olap data, 'All' dimension members (olap4j EMPTY_PLACEHOLDER dimension members) should
	 * sort first always.
	 */
	private boolean isAllMemberMeasureNode(TreeNode node) {
		return node.getMember().getDimensionMemberType() == DimensionMember.DimensionMemberType.ALL 
				|| node.getMember().getDimensionMemberType() == DimensionMember.DimensionMemberType.EMPTY_PLACEHOLDER;
	}

	@Override
	public boolean isValid() {
	    // Without a node to sort by, this sorter is invalid.
	    return getNodeToSortBy() != null;
	}
}
