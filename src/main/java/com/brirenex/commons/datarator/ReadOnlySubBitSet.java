/*
 * Presents a base BitSet as read-only and cut off at end, so bits at or above end read as clear.
 * Single-bit and search methods adjust the inherited delegating reads, while whole-set methods
 * such as cardinality, equals and hashCode work on a fresh copy of the bits below end, built by
 * subset or get(0,end).
 */
package com.brirenex.commons.datarator;

import java.util.BitSet;
import java.util.stream.IntStream;

/**
 * Limits the read-only view to bits below end.
 */
public class ReadOnlySubBitSet extends ReadOnlyBitSet {
	public ReadOnlySubBitSet(BitSet base, int end) {
		super(base);
		this.end = end;
	}
	
	private BitSet subset() {
		subset = get(0,end);
		System.out.println("using subset()");
		return subset;
	}

	@Override
	public int cardinality() {
		return subset().cardinality();
	}

	@Override
	public Object clone() {
		return get(0,end);
	}

	@Override
	public boolean equals(Object obj) {
		return subset().equals(obj);
	}

	@Override
	public BitSet get(int fromIndex, int toIndex) {
		// Clipped to end. For example, with end=8, get(5,20) holds only bits 5..7.
		if (fromIndex >= end) return new BitSet();
		return super.get(fromIndex, Math.min(end, toIndex));
	}

	@Override
	public boolean get(int bitIndex) {
		return bitIndex < end ?  super.get(bitIndex) : false;
	}

	@Override
	public int hashCode() {
		return subset().hashCode();
	}

	@Override
	public boolean intersects(BitSet set) {
		return subset().intersects(set);
	}

	@Override
	public boolean isEmpty() {
		// Checks via nextSetBit so no subset copy is built.
		return nextSetBit(0) == -1 ?  true : false;
	}

	@Override
	public int length() {
		return subset().length();
	}

	@Override
	public int nextClearBit(int fromIndex) {
		int next = super.nextClearBit(fromIndex);
		// Bits from end upward count as clear, so a clear bit found at or past end becomes
		// max(fromIndex, end). For example, with end=8, bits 0..9 set and fromIndex 3, base gives
		// 10 and the result is 8.
		return next != -1 && next < end ?  next : Math.max(fromIndex, end);
	}

	@Override
	public int nextSetBit(int fromIndex) {
		int next = super.nextSetBit(fromIndex);
		// Set bits at or beyond end are reported as not found.
		return next != -1 && next < end ?  next : -1;
	}

	@Override
	public int previousSetBit(int fromIndex) {
		// Clamps the start below end so set bits at or above end are never found.
		return super.previousSetBit(Math.min(fromIndex, end - 1));
	}

	@Override
	public int previousClearBit(int fromIndex) {
		// An index at or beyond end is itself clear, so it is returned unchanged.
		return fromIndex >= end ? fromIndex : super.previousClearBit(fromIndex);
	}

	@Override
	public byte[] toByteArray() {
		return get(0,end).toByteArray();
	}

	@Override
	public long[] toLongArray() {
		return get(0,end).toLongArray();
	}

	@Override
	public IntStream stream() {
		return get(0,end).stream();
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public String toString() {
		return subset().toString();
	}
	
	private int end;
	private BitSet subset;
	
}
