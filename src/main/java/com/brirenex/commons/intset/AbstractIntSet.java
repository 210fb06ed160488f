/*
 * Base for the set types. The combining operations (and, andNot, or, intersects) are passed to the
 * IntSetFactory given at construction. Equality, hashing and text are computed by walking the
 * iterator. Subclasses supply membership, cardinality and first/last, and getSparsity is derived
 * from those.
 */
package com.brirenex.commons.intset;

import com.brirenex.commons.datarator.Interator;

import java.io.Serializable;
import java.util.Iterator;

public abstract class AbstractIntSet implements IntSet, Cloneable, Serializable {
	private IntSetFactory factory;
	
	protected AbstractIntSet(IntSetFactory factory) {
		this.factory = factory;
	}
	
	public IntSetFactory getFactory() {
		return factory;
	}

	@Override
	public IntSet and(IntSet set) {
		return factory.and(this, set);
	}
	
	@Override
	public IntSet andNot(IntSet set) {
		return factory.andNot(this, set);	
	}

	@Override
	public IntSet or(IntSet set) {
		return factory.or(this, set);
	}

	@Override
	public boolean isAll() {
		return false;
	}
	
	@Override
	public Iterator<Integer> iterator() {
		return new Interator(this);
	}

	@Override
	public Iterator<Integer> iterator(int limit) {
		return new Interator(this, limit);
	}

	@Override
	public boolean intersects(IntSet set) {
		return factory.intersects(this, set);
	}
	
	@Override
	public int getSparsity() {
		// Gives the average gap between members: for {0, 50, 100}, last 100 divided by cardinality
		// 3 gives 33. An empty set reports Integer.MAX_VALUE, which counts it as maximally sparse
		// and avoids dividing by zero.
		return cardinality() == 0 ? Integer.MAX_VALUE : getLast() / cardinality();
	}

	@Override
	public boolean equals(Object o) {
		if (! (o instanceof IntSet)) {
			return false;
		}
		if (this == o) {
			return true;
		}
		
		IntSet set = (IntSet) o;
		if (isAll()) {
			return set.isAll();
		}
		if (set.isAll()) {
			return false;
		}

		// Both iterators advance in lockstep, so the sets are equal only if they yield the same
		// values in the same order and run out together.
		Iterator<Integer> i1 = iterator();
		Iterator<Integer> i2 = set.iterator();
		while (i1.hasNext()) {
			if (!i2.hasNext()) {
				return false;
			}
			int next1 = i1.next();
			int next2 = i2.next();
			if (next1 != next2) {
				return false;
			}
		}
		
		return !i2.hasNext();
	}

	@Override
	public int hashCode() {
		// Built from the members in iteration order, matching equals.
		if (isAll()) {
			return -1;
		}
		int h = 0;
		Iterator<Integer> i = iterator();
		while (i.hasNext()) {
			// Example: members 1 then 2 give 31 * 1 + 2 = 33.
			h = 31 * h + i.next();
		}
		return h;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append('{');
		Iterator<Integer> i = iterator();
		while (i.hasNext()) {
			b.append(i.next());
			if (i.hasNext()) {
				b.append(", ");
			}
		}
		b.append('}');
		return b.toString();
	}
}
