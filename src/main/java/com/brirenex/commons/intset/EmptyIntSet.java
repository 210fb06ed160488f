/*
 * Set with no members, where every query answers as for nothing. The combining methods are
 * overridden because it holds no factory, and they return either itself or the other operand.
 */
package com.brirenex.commons.intset;

public class EmptyIntSet extends AbstractIntSet {
	public EmptyIntSet() {
		super(null);
	}

	@Override
	public int cardinality() {
		return 0;
	}

	@Override
	public boolean get(int bitIndex) {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}
	
	@Override
	public int nextClearBit(int fromIndex) {
		// Every index is clear, so the search stops at its starting index.
		return fromIndex;
	}

	@Override
	public int nextSetBit(int fromIndex) {
		return -1;
	}

	@Override
	public int previousSetBit(int fromIndex) {
		return -1;
	}
	
	@Override
	public IntSet and(IntSet set) {
		return this;
	}

	@Override
	public boolean intersects(IntSet set) {
		return false;
	}

	@Override
	public IntSet or(IntSet set) {
		return set;
	}

	@Override
	public int getFirst() {
		return -1;
	}

	@Override
	public int getLast() {
		return -1;
	}

	@Override
	public IntSet andNot(IntSet set) {
		return this;
	}
}
