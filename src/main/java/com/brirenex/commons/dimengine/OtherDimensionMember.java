package com.brirenex.commons.dimengine;

import com.brirenex.commons.intset.IntSet;

import java.util.List;

/**
 * The "other" DimensionMember of a column-based dimension.
 */
public class OtherDimensionMember extends ColumnBasedDimensionMemberImpl {
	/**
	 * A list of {@link DimensionMember}s in rank order.
	 */
	private List<DimensionMember> rankedMembers;
	
	/**
	 * Every "other" member, in any dimension, has this same name.
	 */
	private static String otherName="other_node";

		/**
		 * The list is stored as given, so later changes by the caller show through
		 * getRankedMembers. The type is set to OTHER after the row set.
		 */
		public OtherDimensionMember(ColumnBasedDimensionImpl dim, List<DimensionMember> rankedMembers, IntSet set) {
		super(dim);
		this.setRowSet(set);
		this.rankedMembers = rankedMembers;
		setType(DimensionMember.DimensionMemberType.OTHER);
	}
	
	/**
	 * Returns the list of ranked dimension members provided in the
	 * constructor.
	 * @return A list of "other" DimensionMembers, in rank order.
	 */
	public List<DimensionMember> getRankedMembers() { return rankedMembers; }

    @Override
    public String getName() { return otherName; }
}
