package com.brirenex.commons.intset;

/**
 * 
 * Set operations for small int sets; provides no specialised results,
 * so callers fall back to their own implementations
 * 
 */
public class SmallPiggySetOps implements IntSetOps {

	/**
	 * Returning null from and, or and andNot makes the caller compute the result itself.
	 * intersects has no such signal and always answers false.
	 */
	@Override
	public boolean intersects(IntSet set1, IntSet set2) {
		return false;
	}

	@Override
	public IntSet and(IntSet set1, IntSet set2) {
		return null;
	}

	@Override
	public IntSet or(IntSet set1, IntSet set2) {
		return null;
	}
	
	@Override
	public IntSet andNot(IntSet set1, IntSet set2) {
		return null;
	}
	
	/**
	 * Does nothing; dest is left unchanged.
	 */
	@Override
	public void copy(IntSet src, MutableIntSet dest) {
	}
	
}
