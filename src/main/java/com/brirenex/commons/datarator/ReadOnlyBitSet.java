/*
 * Wraps a BitSet as a read-only view: queries are forwarded to the wrapped base, and the
 * overridden mutators throw IllegalAccessError. The constructor keeps a reference to base rather
 * than a copy, so later changes made to base through getBase or any other reference show through
 * this view.
 */
package com.brirenex.commons.datarator;

import java.util.BitSet;
import java.util.stream.IntStream;

public class ReadOnlyBitSet extends BitSet {
	
	private static final long serialVersionUID = 1560146330171001413L;
	
	public ReadOnlyBitSet(BitSet base) {
		// The inherited storage stays empty, so every BitSet read method is overridden here to
		// read from base.
		super(0); // don't allocate any storage 
		this.base = base;
	}

	/**
	 * Returns the wrapped set itself, through which the bits can still be changed.
	 */
	public BitSet getBase() {
		return base;
	}

	@Override
	public int cardinality() {
		return base.cardinality();
	}

	@Override
	public int size() {
		// Reports the bits allocated in base, not the empty inherited storage.
		return base.size();
	}

	@Override
	public String toString() {
		return base.toString();
	}

	@Override
	public Object clone() {
		// Returns base's own clone rather than a ReadOnlyBitSet, so when base is an ordinary
		// BitSet the copy can be modified.
		return base.clone();
	}

	/**
	 * The returned BitSet is a new set built by base, separate from this view and writable.
	 */
	@Override
	public BitSet get(int fromIndex, int toIndex) {
		return base.get(fromIndex, toIndex);
	}

	@Override
	public boolean get(int bitIndex) {
		return base.get(bitIndex);
	}

	@Override
	public int hashCode() {
		return base.hashCode();
	}

	@Override
	public boolean intersects(BitSet set) {
		return base.intersects(set);
	}

	@Override
	public boolean isEmpty() {
		return base.isEmpty();
	}

	@Override
	public int length() {
		return base.length();
	}

	@Override
	public int nextClearBit(int fromIndex) {
		return base.nextClearBit(fromIndex);
	}

	@Override
	public int nextSetBit(int fromIndex) {
		return base.nextSetBit(fromIndex);
	}

	@Override
	public int previousSetBit(int fromIndex) {
		return base.previousSetBit(fromIndex);
	}

	@Override
	public int previousClearBit(int fromIndex) {
		return base.previousClearBit(fromIndex);
	}

	@Override
	public byte[] toByteArray() {
		return base.toByteArray();
	}

	@Override
	public long[] toLongArray() {
		return base.toLongArray();
	}

	@Override
	public IntStream stream() {
		return base.stream();
	}

	@Override
	public boolean equals(Object obj) {
		// Both equals and hashCode defer to base, so a view and its own base compare equal and
		// hash alike.
		return base.equals(obj);
	}

	@Override
	public void and(BitSet set) {
		// IllegalAccessError is an Error, not an Exception, so handlers that catch Exception do
		// not intercept these rejected writes.
		throw new IllegalAccessError("modification of read-only BitSet");
	}

	@Override
	public void andNot(BitSet set) {
		throw new IllegalAccessError("modification of read-only BitSet");
	}

	@Override
	public void clear() {
		throw new IllegalAccessError("modification of read-only BitSet");
	}

	@Override
	public void clear(int fromIndex, int toIndex) {
		throw new IllegalAccessError("modification of read-only BitSet");
	}

	@Override
	public void clear(int bitIndex) {
		throw new IllegalAccessError("modification of read-only BitSet");
	}

	@Override
	public void flip(int fromIndex, int toIndex) {
		throw new IllegalAccessError("modification of read-only BitSet");
	}

	@Override
	public void flip(int bitIndex) {
		throw new IllegalAccessError("modification of read-only BitSet");
	}

	@Override
	public void or(BitSet set) {
		throw new IllegalAccessError("modification of read-only BitSet");
	}

	@Override
	public void set(int bitIndex, boolean value) {
		throw new IllegalAccessError("modification of read-only BitSet");
	}

	@Override
	public void set(int fromIndex, int toIndex, boolean value) {
		throw new IllegalAccessError("modification of read-only BitSet");
	}

	@Override
	public void set(int fromIndex, int toIndex) {
		throw new IllegalAccessError("modification of read-only BitSet");
	}

	@Override
	public void set(int bitIndex) {
		throw new IllegalAccessError("modification of read-only BitSet");
	}

	@Override
	public void xor(BitSet set) {
		throw new IllegalAccessError("modification of read-only BitSet");
	}
	
	private BitSet base;
}
