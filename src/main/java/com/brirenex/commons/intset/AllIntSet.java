/*
 * Stands for the set of every non-negative int, answering membership and searches without storage.
 * The combining methods are overridden because no factory is held.
 */
package com.brirenex.commons.intset;

public class AllIntSet extends AbstractIntSet {
	AllIntSet() {
		super(null);
	}
	
	@Override
	public int cardinality() {
		 return Integer.MAX_VALUE;
	}
	
	@Override
	public int getSparsity() {
		return 1;
	}

	@Override
	public boolean get(int bitIndex) {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public int nextClearBit(int fromIndex) {
		// No index is ever clear, so there is no next clear bit.
		return -1;
	}

	@Override
	public int nextSetBit(int fromIndex) {
		return fromIndex;
	}

	@Override
	public int previousSetBit(int fromIndex) {
		return fromIndex;
	}
	
	@Override
	public IntSet and(IntSet set) {
		// Intersection with everything is the other set unchanged, while union with everything is
		// this set.
		return set;
	}

	@Override
	public IntSet or(IntSet set) {
		return this;
	}

	@Override
	public boolean intersects(IntSet set) {
		return ! set.isEmpty();
	}
	
	@Override
	public String toString() {
		return "not {}";
	}

	@Override
	public boolean isAll() {
		return true;
	}

	@Override
	public int getFirst() {
		return 0;
	}

	@Override
	public int getLast() {
		throw new IllegalArgumentException("don't call getLast() if you have an all set");
	}

	@Override
	public IntSet andNot(IntSet set) {
		throw new IllegalArgumentException("andNot() not supported for all set (yet)");
	}
}
