package com.brirenex.commons.intset;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Keeps members in a sorted array of distinct ints. Only the first `size` entries are valid; the
 * rest is spare capacity.
 */
public class SmallIntSet extends AbstractMutableIntSet {

	//
	// Data
	//
	
	private static final short INITIAL_SIZE = 8;
	/**
	 * Invariant: ints[0..size) is ascending with no duplicates. Binary search, merges and ordered
	 * scans all rely on it.
	 */
	private int[] ints;
	private int size;

	
	//
	// Construction
	//
	
	public SmallIntSet(IntSetFactory factory) {
		super(factory);
		// Starts with room for 8 members; doSet doubles the capacity when it is full.
		ints = new int[INITIAL_SIZE];
		size = 0;
	}
	
	/**
	 * The given array is sorted in place and kept without copying, so the caller must not change
	 * it afterwards. Duplicates are not removed, so it must hold distinct values.
	 */
	public SmallIntSet(IntSetFactory factory, int[] ints) {
		super(factory);
		// Must be sorted for searching to work
		Arrays.sort(ints);
		// Assumed to be already immutable order not significant
		this.ints = ints;
		this.size = ints.length;
		if (size > 0) {
			first = ints[0];
			last = ints[size - 1];
		}
	}
		
	//
	// Methods
	//

	@Override
	public int cardinality() {
		return size;
	}

	@Override
	public boolean get(int value) {
		int index = find(value);
		// The index < size test keeps the read inside the valid entries when value is above every
		// member.
		return index < size && ints[index] == value;
	}

	/**
	 * Returns the insertion point: the index of value if present, else the index of the first
	 * larger member, or size if there is none. With {2,5,9}: find(5)=1, find(6)=2, find(10)=3.
	 */
	public int find(int value) {
		int index = Arrays.binarySearch(ints, 0, size, value);
        if (index < 0) {
            // Does not contain value; xlate to next higher index
            index = -index - 1;
        }
        return index;
	}
	
	@Override
	public boolean intersects(IntSet other) {
		// The direct walk does one get() probe on the other set per member of ours. Other set
		// types go to the factory.
		if (other instanceof SmallIntSet) {
			// Walk our members and probe the other set
			for (int i = 0; i < size; i++) {
				if (other.get(ints[i])) {
					return true;
				}
			}
			return false;
		} else {
			// We're small, so ask factory for high performance version
			return getFactory().intersects(this, other);
		}
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	public int nextClearBit(int fromIndex) {
		// Steps over the run of consecutive members that starts at fromIndex. With {3,4,5,8}:
		// nextClearBit(3)=6 and nextClearBit(7)=7.
		int index = find(fromIndex);
        while (index < size && ints[index] == fromIndex) {
        	index++;
        	fromIndex++;
        }
        return fromIndex;
	}

	/**
	 * @return next set bit at or beyond <code>fromIndex</code>. -1 if none
	 */
	@Override
	public int nextSetBit(int fromIndex) {
		// The member at the insertion point is the smallest one >= fromIndex.
		int index = find(fromIndex);
		return index < size ? ints[index] : -1;
	}

	@Override
	public int previousSetBit(int fromIndex) {
		// Returns the largest member <= fromIndex, or -1. With {2,5,9}: previousSetBit(6)=5,
		// previousSetBit(9)=9, previousSetBit(1)=-1.
		int index = find(fromIndex);
		// Are we beyond end of our array?
		if (index == size) {
			// Yes, return our last element, if any
			return size > 0 ? ints[size - 1] : -1;
		}
		// Are we exactly on an element?
		// And if so is it within range? (e.g. > fromIndex)
		if (ints[index] == fromIndex) {
			// Yes, directly return fromIndex
			return fromIndex;
		}
		// Else, return the element just *prior* to find idx, if there is one
		return index > 0 ? ints[index-1] : -1;
	}

	@Override
	public void doSet(int bitIndex, boolean val) {
		// Inserting and removing both keep the array sorted. Setting a present value or clearing
		// an absent one changes nothing.
		int idx = find(bitIndex);
		if (val) {
			// Already set?
			if ((idx == size) || (ints[idx] != bitIndex)) {
				// No so assert we have room..
				if (size == ints.length) {
					ints = Arrays.copyOf(ints, ints.length == 0 ? INITIAL_SIZE : ints.length*2);
				}
				// And blat into place
				if (idx < size) {
					// Shifts the tail right by one to open slot idx.
					System.arraycopy(ints, idx, ints, idx + 1, size - idx);
				}
				ints[idx] = bitIndex;
				size++;
			}
		} else {
			// Present?
			if (idx < size && ints[idx] == bitIndex) {
				// Yes, paste over
				if (idx < (size - 1)) {
					// Shifts the tail left over slot idx. The old last entry stays beyond size and
					// is ignored.
					System.arraycopy(ints, idx + 1, ints, idx, (size - 1) - idx);
				}
				size--;
			}
		}
	}

	@Override
	public IntSet and(IntSet other) {
		// A null from the factory means it has no specialised result, so the set is computed here.
		IntSet result = getFactory().and(this, other);
		if (result != null) {
			return result;
		}
		// No optimized implementation so do it ourselves
		boolean thisBigger = cardinality() >= other.cardinality();
		IntSet smaller = thisBigger ? other : this;
		IntSet bigger = thisBigger ? this : other;
		// Build a collection holding final result
		SmallIntSet smallResult = new SmallIntSet(getFactory());
		// Walk smaller set and gobble up common elements
		for (Iterator<Integer> i = smaller.iterator(); i.hasNext(); ) {
			Integer x = i.next();
			if (bigger.get(x)) {
				smallResult.set(x);
			}
		}
		return smallResult.toImmutable();
	}
	
	@Override
	public IntSet andNot(IntSet set) {
		IntSet result = getFactory().andNot(this, set);
		if (result != null) {
			return result;
		}
		// No optimized impl so do it ourselves
		SmallIntSet small = new SmallIntSet(getFactory());
		// A merge walk that needs both iterators to yield ascending values. val2 advances until it
		// reaches val1, so equality means val1 is in the other set. {1,3,5} andNot {3,4} gives
		// {1,5}.
		Iterator<Integer> i1 = iterator();
		Iterator<Integer> i2 = set.iterator();
		// Values from iterators (from a naive blend addition of values from each..)
		int val1 = -1;
		int val2 = -1;
		while (i1.hasNext()) {
			val1 = i1.next();
			// Look for next member of set 2 >= member we care about
			while (val2 < val1 && i2.hasNext()) {
				val2 = i2.next();
			}
			// If no corresponding value in 2, take from 1
			if (val2 != val1) {
				small.set(val1);
			}
		}
		// All done
		return small;
	}

	@Override
	public IntSet or(IntSet set) {
		IntSet result = getFactory().or(this, set);
		if (result != null) {
			return result;
		}
		// Ascending merge. {1,5} or {2,5,7}: 1 and 2 on the first pass, 5 on the second, then 7
		// from the tail.
		SmallIntSet small = new SmallIntSet(getFactory());
		Iterator<Integer> i1 = iterator();
		Iterator<Integer> i2 = set.iterator();
		// Most recently fetched values from each set
		int val1 = -1;
		int val2 = -1;
		// Naive blend addition of the two sets
		// Sets must be already ordered so this must work..
		for (; i1.hasNext(); ) {
			// Get next value from 1
			val1 = i1.next();
			// Interleave any lesser values from 2
			while (val2 < val1 && i2.hasNext()) {
				val2 = i2.next();
				if (val2 < val1) {
					small.set(val2);
				}
			}
			// Put member of 1 we care about
			small.set(val1);
			// Put member of 2 if present and it was >=, else set val2 is invalid
			if (val2 > val1) {
				// The same val2 may be set again on a later pass; that does nothing because doSet
				// skips present values.
				small.set(val2);
			}
		}
		// Now dump rest of set 2 (if set 1 exhausted)
		// If set 2 also exhausted, nothing happens
		for (; i2.hasNext(); ) {
			val2 = i2.next();
			small.set(val2);
		}
		// Done!
		return small;
	}

	@Override
	public Object clone() {
		try {
			SmallIntSet clone = (SmallIntSet)super.clone();
			// super.clone() shares the array reference, so the array is cloned to keep the copies
			// independent.
			clone.ints = ints.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			// This can never happen..
			throw new RuntimeException("unexpected", e);
		}
	}

	/**
	 * Trims capacity to exactly size, so the next insertion has to grow the array.
	 */
	@Override
	protected void optimize() {
		// Trim the array down to the current size
		this.ints = Arrays.copyOf(ints, size);
	}

}
