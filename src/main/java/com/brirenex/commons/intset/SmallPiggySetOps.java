package com.brirenex.commons.intset;

import java.util.Iterator;

/**
 * 
 * Set operations for small int sets; and, or and andNot provide no specialised results,
 * so callers fall back to their own implementations
 * 
 */
public class SmallPiggySetOps implements IntSetOps {

	/**
	 * Returning null from and, or and andNot makes the caller compute the result itself.
	 * intersects has no such signal, so it walks set1 and probes set2.
	 */
	@Override
	public boolean intersects(IntSet set1, IntSet set2) {
		Iterator<Integer> i = set1.iterator();
		while (i.hasNext()) {
			if (set2.get(i.next())) {
				return true;
			}
		}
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
	 * copy has no such signal either, so each member of src is set in dest.
	 */
	@Override
	public void copy(IntSet src, MutableIntSet dest) {
		Iterator<Integer> i = src.iterator();
		while (i.hasNext()) {
			dest.set(i.next());
		}
	}
	
}
