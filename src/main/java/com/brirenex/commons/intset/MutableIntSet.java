package com.brirenex.commons.intset;

/**
 * Interface for mutable sets of small integers.
 */
public interface MutableIntSet extends IntSet, Cloneable {
	
	/**
	 * The implementations shown throw IllegalAccessError once the set is read-only.
	 */
	void set(int bitIndex, boolean value);
	
	void set(int bitIndex);

	/**
	 * Use this once the set has reached its final state to get a read-only version.
	 */
	IntSet toImmutable();
	
	/**
	 * Mutable copy of this set.
	 */
	MutableIntSet mutableCopy();

	/**
	 * Makes this set read-only and returns it.
	 */
	IntSet makeSelfImmutable();
}
