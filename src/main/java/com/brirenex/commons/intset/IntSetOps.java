package com.brirenex.commons.intset;

import java.io.Serializable;

/**
 * Pairwise operations; the factory picks an instance for each pair of operand sets.
 */
public interface IntSetOps<I extends IntSet> extends Serializable {

	IntSet and(IntSet set1, IntSet set2);

	boolean intersects(IntSet set1, IntSet set2);

	IntSet or(IntSet set1, IntSet set2);

	IntSet andNot(IntSet set1, IntSet set2);

	/**
	 * This is an internal interface used by factory, so you should
	 * never have to call it directly.
	 * @param src the set to copy from
	 * @param dest the empty set to copy into
	 */
	void copy(IntSet src, MutableIntSet dest);

}
