package com.brirenex.commons.intset;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Immutable sets of non-negative ints.
 */
public interface IntSet extends Serializable {
	int cardinality();
	
	//
	// Accessors
	//
	int getSparsity();
	
	boolean get(int bitIndex);
	
	boolean isEmpty();

	int nextClearBit(int fromIndex);

	/**
	 * The implementations shown return -1 when no member is at or after fromIndex.
	 */
	int nextSetBit(int fromIndex);

	int previousSetBit(int fromIndex);
	
	boolean equals(Object obj);

	//
	// And operations
	//

	/**
	 * returns set for which contains(n) iff this.contains(n) and set.contains(n)
	 * @param set the other set
	 * @return the intersection set
	 */
	IntSet and(IntSet set);
	
	/**
	 * returns the set for which contains(n) iff this.contains(n) and not set.contains(n)
	 * @param set the other set
	 * @return the difference set
	 */
	IntSet andNot(IntSet set);

	//
	// Or operations
	//
	
	/**
	 * returns the set for which contains(n) iff this.contains(n) or set.contains(n)
	 * @param set the other set
	 * @return the union set
	 */
	IntSet or(IntSet set);

	/**
	 * True only for the set of every int, which copy() rejects and whose getLast() throws.
	 */
	boolean isAll();

	/**
	 * returns iterator over set
	 */
	Iterator<Integer> iterator();

	/**
	 * returns iterator over set, using the limit indicated
	 */
	Iterator<Integer> iterator(int limit);

	boolean intersects(IntSet set);

	int getFirst();

	/**
	 * Not supported for the all set, which throws.
	 */
	int getLast();
}
