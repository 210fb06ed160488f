/*
 * Holds long values in a fixed array of 1024 slots, with each set passing its value to
 * updateMinMax; the absolute bounds are those of the long type.
 */
package com.brirenex.commons.datarator;

public class LongArray extends AnyIntArray {
	private long[] array;

	public LongArray( ) {
		array = new long[1024];
	}
	
	public long get(int index) {
		return array[index];
	}

	public void set(int index, long value) {
		updateMinMax(value);
		array[index] = value;
	}

	long absoluteMin() {
		return Long.MIN_VALUE;
	}

	long absoluteMax() {
		return Long.MAX_VALUE;
	}
}
