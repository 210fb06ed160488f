/*
 * Mutable base that caches the lowest and highest member in first and last, and can be frozen.
 * Each set call checks the read-only flag, adjusts first and last, then stores the bit through the
 * subclass's doSet.
 */
package com.brirenex.commons.intset;

public abstract class AbstractMutableIntSet extends AbstractIntSet implements MutableIntSet {
	private boolean readOnly;
	protected int first = Integer.MAX_VALUE;
	protected int last = -1;

	protected AbstractMutableIntSet(IntSetFactory factory) {
		super(factory);
	}
	
	public IntSet toImmutable() {
		return getFactory().toImmutable(this);
	}
	
	public IntSet makeSelfImmutable() {
		readOnly = true;
		optimize();
		return this;
	}

	protected void optimize() {		
	}

	@Override
	public int getFirst() {
		// Clearing the only member leaves first and last unchanged, so emptiness is checked before
		// either is used.
		return isEmpty() ? -1 : first;
	}

	@Override
	public int getLast() {
		return isEmpty() ? -1 : last;
	}

	@Override
	final public void set(int bitIndex, boolean value) {
		if (readOnly) {
			throw new IllegalAccessError("modification of read-only IntSet");
		}
		setMinMax(bitIndex, value);
		doSet(bitIndex, value);
	}	

	private void setMinMax(int bitIndex, boolean value) {
		if (value) {
			if (isEmpty()) {
				last = first = bitIndex;
			}
			else if (bitIndex < first) {
				first = bitIndex;
			}
			else if (bitIndex > last) {
				last = bitIndex;
			}
		}
		else {
			if (bitIndex == first) {
				if (bitIndex != last) {
					// This runs before doSet clears the bit, so the search starts past it; for
					// example, clearing 3 from {3, 7} makes first 7.
					first = nextSetBit(first + 1);
				}
			}
			else if (bitIndex == last) {
				last = previousSetBit(last - 1);
			}
		}
	}

	@Override
	final public void set(int bitIndex) {
		if (readOnly) {
			throw new IllegalAccessError("modification of read-only IntSet");
		}
		setMinMax(bitIndex, true);
		doSet(bitIndex);
	}

	public void doSet(int bitIndex) {
		doSet(bitIndex, true);
	}
	
	/*
	 * Stores the bit; first/last tracking is done by the callers.
	 */
	abstract public void doSet(int bitIndex, boolean value);

	public MutableIntSet mutableCopy() {
		AbstractMutableIntSet copy;
		try {
			copy = (AbstractMutableIntSet) clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
		// The clone carries over the read-only flag, so it is reset to make a copy of a frozen set
		// writable.
		copy.readOnly = false;
		return copy;
	}
}
