package com.brirenex.commons.intset;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.hash.TIntHashSet;

import java.util.BitSet;
import java.util.Iterator;

/**
 * An unordered hash set of ints. An optional BitSet marks which blocks of 2^rangeShift values have
 * held a member, so ordered scans can skip empty blocks.
 */
public class TroveHashIntSet extends AbstractMutableIntSet  {

	//
	// Constants
	//
	private static final int DEFAULT_RANGE_SHIFT = 8;
	
	/**
	 * Factory property that overrides the range shift. A value of 0 or less turns range tracking
	 * off and leaves rangeSet null.
	 */
	public static final String PROP_RANGE_SHIFT = "troveImpl.rangeShift";
	
	//
	// Data
	//
	 
	// Range shift value
	private int rangeShift = DEFAULT_RANGE_SHIFT;
	// Offset of the last value within a range
	private int rangeEnd;
	// Range tracking set
	private BitSet rangeSet = null;
	
	// The underlying set impl..
	private TIntHashSet set;
	
	//
	// Construction
	//
	
	public TroveHashIntSet(IntSetFactory factory, TIntHashSet set, BitSet range) {
		super(factory);
		// Allow value override
		Integer val = factory.getIntProperty(PROP_RANGE_SHIFT);
		if (val != null) {
			rangeShift = val;
		}
		// Track ranges?
		if (rangeTrackingEnabled()) {
			// With the default shift of 8, each block covers 256 values and rangeEnd is 255. Value
			// 1000 falls in block 1000 >> 8 = 3, which covers 768..1023.
			rangeEnd = (1 << rangeShift) - 1;
			// Existing range known?
			rangeSet = range;
			if (rangeSet == null) {
				// No, allocate
				rangeSet = new BitSet();
			}
		}
		// Remember underlying set..
		this.set = set;
		for (TIntIterator it = set.iterator(); it.hasNext();) {
			int member = it.next();
			first = Math.min(first, member);
			last = Math.max(last, member);
		}
	}
	
	public TroveHashIntSet(IntSetFactory factory) {
		this(factory, new TIntHashSet(), null);
	}
	
	public TroveHashIntSet(IntSetFactory factory, int[] ints) {
		this(factory);
		for (int val : ints) {
			set(val);
		}
	}

	//
	// Methods
	//
	
	@Override
	public int cardinality() {
		return set.size();
	}

	@Override
	public boolean get(int bitIndex) {
		return set.contains(bitIndex);
	}

	@Override
	public boolean isEmpty() {
		return set.isEmpty();
	}

	private boolean rangeTrackingEnabled() {
		return (rangeShift > 0);
	}
	
	/**
	 * First clamps val between getFirst() and getLast(). If val's block has no bit set, it moves
	 * to the start of the next set block (forward) or the end of the previous one (backward), and
	 * returns -1 if there is none. With shift 8, val 300 and only block 3 set, it returns 768
	 * forward.
	 */
	private int getSearchStart(int val, boolean next) {
		// First, assert we don't search beyond actual ends..
		val = next ? Math.max(getFirst(), val) : Math.min(getLast(), val);
		// Then shift to range space
		int searchRange = val >> rangeShift;
		// If not present, move to next set range
		if (rangeTrackingEnabled() && !rangeSet.get(searchRange)) {
			// Nothing in search range.. 
			if (next) {
				// ..so search forward for next set range
				int nextBit = rangeSet.nextSetBit(searchRange);
				// If none, signal no dice
				if (nextBit == -1) {
					return -1;
				}
				// Found range, now back to value space
				return nextBit << rangeShift;
			} else {
				// ..so search backward for next set range
				int prevBit = rangeSet.previousSetBit(searchRange);
				// If none, signal no dice
				if (prevBit == -1) {
					return -1;
				}
				// Found range, now back to value space
				return (prevBit << rangeShift) + rangeEnd;
			}
		}
		// Else the value is just fine..
		return val;
	}
	
	/**
	 * Values come in hash-table order, not ascending order.
	 */
	@Override
	public Iterator<Integer> iterator() {
		// Wrap trove's iterator so it only returns boxed Integers
		final TIntIterator iter = set.iterator();
		return new Iterator<Integer>() {
			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("read only iterator");
			}

			@Override
			public Integer next() {
				// Auto-boxed for you
				return iter.next();
			}
		};
	}

	@Override
	public int nextSetBit(int fromIndex) {
		// Shortcut no members
		if (isEmpty()) {
			return -1;
		}
		// Advance to correct range
		int next = getSearchStart(fromIndex, true);
		// Same as end?
		if (next == -1) {
			return -1;
		}
		// Search for actual member within range
		while (!set.contains(next) && (next <= getLast())) {
			next++;
		}
		// Return next or -1
		return (next <= getLast()) ? next : -1;
	}
	
	@Override
	public int previousSetBit(int fromIndex) {
		// Shortcut no members
		if (isEmpty()) {
			return -1;
		}
		// Advance to correct range
		int next = getSearchStart(fromIndex, false);
		// Same as end?
		if (next == -1) {
			return -1;
		}
		// Search for actual member within range
		while (!set.contains(next) && (next >= getFirst())) {
			next--;
		}
		// Return next or -1
		return (next >= getFirst()) ? next : -1;
	}
	
	@Override
	public int nextClearBit(int fromIndex) {
		// Shortcut no members
		if (isEmpty()) {
			return fromIndex;
		}
		// Search for first value not in the set
		int next = fromIndex;
		// No value above getLast() can be a member, so the walk cannot run past it.
		while (set.contains(next) && (next <= getLast())) {
			next++;
		}
		// Return first clear value
		return next;
	}

	@Override
	public void doSet(int bitIndex, boolean value) {
		if (value) {
			// Add 
			set.add(bitIndex);
			// Add in range if required
			if (rangeTrackingEnabled()) {
				// Marking the block on add keeps scans from skipping this value. Bits are never
				// cleared, so a set bit only means the block may hold members.
				rangeSet.set(bitIndex >> rangeShift);
			}
		} else {
			// Remove
			set.remove(bitIndex);
			// No range shrink
		}
	}

	@Override
	public IntSet and(IntSet other) {
		// Check factory implementation
		IntSet result = getFactory().and(this, other);
		if (result != null) {
			return result;
		}
		// Generic implementation
		// Must be of same implementation if we're trove..
		TroveHashIntSet that = (TroveHashIntSet)other;
		// Works on a copy so neither operand is changed.
		TIntHashSet newSet = new TIntHashSet(this.set); 
		newSet.retainAll(that.set);
		// And intersect range sets if required
		BitSet newRangeSet = null;
		if (rangeTrackingEnabled()) {
			newRangeSet = (BitSet)rangeSet.clone();
			// ANDing the two block sets still covers every block that holds a member of the
			// intersection.
			newRangeSet.and(that.rangeSet);
		}
		return new TroveHashIntSet(getFactory(), newSet, newRangeSet);
	}

	@Override
	public IntSet andNot(IntSet other) {
		// Check factory implementation
		IntSet result = getFactory().andNot(this, other);
		if (result != null) {
			return result;
		}
		// Generic implementation
		// Must be of same implementation if we're trove..
		TroveHashIntSet that = (TroveHashIntSet)other;
		TIntHashSet newSet = new TIntHashSet(this.set); 
		newSet.removeAll(that.set);
		// Keep our range sets if required; removal never adds ranges
		BitSet newRangeSet = null;
		if (rangeTrackingEnabled()) {
			// Removing values cannot need new blocks, so our own block bits still cover the
			// result.
			newRangeSet = (BitSet)rangeSet.clone();
		}
		return new TroveHashIntSet(getFactory(), newSet, newRangeSet);
	}

	@Override
	public IntSet or(IntSet other) {
		// Check factory implementation
		IntSet result = getFactory().or(this, other);
		if (result != null) {
			return result;
		}
		// Generic implementation
		// Must be of same implementation if we're trove..
		TroveHashIntSet that = (TroveHashIntSet)other;
		TIntHashSet newSet = new TIntHashSet(this.set); 
		newSet.addAll(that.set);
		// And merge range sets if required
		BitSet newRangeSet = null;
		if (rangeTrackingEnabled()) {
			newRangeSet = (BitSet)rangeSet.clone();
			// ORing the block sets covers every member of the union.
			newRangeSet.or(that.rangeSet);
		}
		return new TroveHashIntSet(getFactory(), newSet, newRangeSet);
	}

	@Override
	public Object clone() {
		try {
			TroveHashIntSet clone = (TroveHashIntSet)super.clone();
			// Copies the hash set so adding or removing values in one copy does not change the
			// other's members.
			clone.set = new TIntHashSet(this.set);
			return clone;
		} catch (CloneNotSupportedException e) {
			// This can never happen..
			throw new RuntimeException("unexpected", e);
		}
	}

	@Override
	protected void optimize() {
		// Shrinks the hash table to fit the current member count.
		set.compact();
	}
}
