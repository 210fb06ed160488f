/*
 * Mutable set backed by a java.util.BitSet, with membership and searches going straight to the
 * BitSet. For and, andNot and or with another PiggyIntSet, the factory returns null, and the work
 * is then done on BitSet copies. Any other pairing gets the factory's answer.
 */
package com.brirenex.commons.intset;

import java.util.BitSet;

public class PiggyIntSet extends AbstractMutableIntSet {
	private BitSet pig;
	
	/**
	 * The BitSet is kept, not copied, so changes to it show in this set until optimize replaces
	 * it. first and last are taken from it, and both are -1 when it is empty.
	 */
	public PiggyIntSet( IntSetFactory factory, BitSet pig ) {
		super(factory);
		this.pig = pig;
		first = pig.nextSetBit(0);
		last = pig.length() - 1;
	}
	
	public PiggyIntSet(IntSetFactory factory) {
		this(factory, new BitSet());
	}
	
	@Override
	public void doSet( int bitIndex ) {
		pig.set(bitIndex);
	}

	@Override
	public void doSet( int bitIndex, boolean value ) {
		pig.set(bitIndex, value);
	}

	public void clear() {
		pig.clear();
	}
	
	@Override
	public boolean get(int bitIndex) {
		return pig.get(bitIndex);
	}

	@Override
	public int nextSetBit(int fromIndex) {
		return pig.nextSetBit(fromIndex);
	}

	@Override
	public int nextClearBit(int fromIndex) {
		return pig.nextClearBit(fromIndex);
	}

	@Override
	public int previousSetBit(int fromIndex) {
		return pig.previousSetBit(fromIndex);
	}

	@Override
	public boolean isEmpty() {
		return pig.isEmpty();
	}

	@Override
	public int cardinality() {
		return pig.cardinality();
	}	
	
	@Override
	public IntSet and(IntSet set) {
		IntSet result = super.and(set);
		if (result != null) {
			return result;
		}
		
		// Reached only when the factory returned null, which it does for two sets of the same
		// class, so the cast holds.
		PiggyIntSet p = (PiggyIntSet) set;
		
		BitSet piglet = this.pig;
		BitSet hog = p.pig;
		
		// The one that supports the bigger numbers is the hog, aka "big" set.
		// Other is the piglet, aka "small" set.
		if ( piglet.size() > hog.size() ) {
			BitSet temp = piglet;
			piglet = hog;
			hog = temp;
		}
		
		// Cloning leaves both operands unchanged. The smaller BitSet is the one copied, since the
		// intersection cannot reach beyond it.
		piglet = (BitSet) piglet.clone();
		piglet.and(hog);
		
		// The result is a new set that is not marked read-only.
		return new PiggyIntSet(getFactory(), piglet);
	}
	
	@Override
	public boolean intersects(IntSet set) {
		if (set instanceof PiggyIntSet) {
			return ((PiggyIntSet) set).pig.intersects(pig);
		}
		return super.intersects(set);
	}

	@Override
	public IntSet andNot(IntSet set) {
		IntSet result = super.andNot(set);
		if (result != null) {
			return result;
		}
		
		PiggyIntSet p = (PiggyIntSet) set;

		BitSet copy = (BitSet) pig.clone();
		copy.andNot(p.pig);
		
		return new PiggyIntSet(getFactory(), copy);
	}

	@Override
	public IntSet or(IntSet set) {
		IntSet result = super.or(set);
		if (result != null) {
			return result;
		}
		
		PiggyIntSet p = (PiggyIntSet) set;
		
		BitSet piglet = this.pig;
		BitSet hog = p.pig;
		
		// The one that supports the bigger numbers is the hog, aka "big" set.
		// Other is the piglet, aka "small" set.
		if ( piglet.size() > hog.size() ) {
			BitSet temp = piglet;
			piglet = hog;
			hog = temp;
		}
		
		// The larger BitSet is cloned and the smaller one is ORed into it, which leaves both
		// operands unchanged.
		hog = (BitSet) hog.clone();
		hog.or(piglet);
		
		return new PiggyIntSet(getFactory(), hog);
	}
	
	@Override
	public int hashCode() {
		// Uses BitSet's hash rather than the iteration hash from AbstractIntSet.
		return pig.hashCode();
	}

	public boolean doEquals(IntSet obj) {
		if ( ! (obj instanceof PiggyIntSet)) {
			throw new IllegalArgumentException("doEquals not called with set of the same type; got " + obj.getClass().getName());
		}
		
		return pig.equals(((PiggyIntSet) obj).pig);
	}
	
	@Override
	public String toString() {
		return pig.toString();
	}

	@Override
	protected void optimize() {
		// After freezing, the set holds its own BitSet, so a BitSet passed to the constructor no
		// longer reaches it.
		pig = (BitSet) pig.clone();
	}

	@Override
	public Object clone() {
		try {
			PiggyIntSet clone = (PiggyIntSet) super.clone();
			// Object.clone copies only the field reference, so the BitSet is cloned as well to
			// keep the copy's members independent.
			clone.pig = (BitSet) pig.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("unexpected", e); // can't happen
		}	
	}
}
