package com.brirenex.commons.datarator;

/**
 * A two-level buffered column of long values.
 * Buffers are allocated on demand, so rows can be set incrementally
 * in any order without knowing the row count in advance.
 *
 */
public class LongColumn extends ArrayColumn {
	static final int BUF_SIZE = 1024;
	static final int BUF_SIZE_SHIFT = 10;
	static final int INITIAL_BUF_ARRAY = 8;
	long[][] values = new long[INITIAL_BUF_ARRAY][];
	
	public void set(int index, long value) {
		// The shift picks the block and the remainder picks the slot: index 100000 lands in block
		// 97, slot 672.
		int bufNum = index >> BUF_SIZE_SHIFT;
		if(bufNum >= values.length) {
			int newSize = values.length;
			while(newSize <= bufNum) newSize *= 2;
			long newValues[][] = new long[newSize][];
			System.arraycopy(values, 0, newValues, 0, values.length);
			values = newValues;
		}
		long[] valBuf = values[bufNum];
		if(valBuf == null) {
			valBuf = new long[BUF_SIZE];
			values[bufNum] = valBuf;
		}
		valBuf[index % BUF_SIZE] = value;
	}

	public long get(int index) {
		int bufNum = index >> BUF_SIZE_SHIFT;
		// Rows in blocks never written read as 0, just like rows that were set to 0.
		if (bufNum >= values.length) {
			return 0;
		}
		long[] valBuf = values[bufNum];
		if(valBuf == null) {
			return 0;
		}
		return valBuf[index % BUF_SIZE];
	}

	/**
	 * Writes the last index first to force the outer array to grow, then fills the rest and checks
	 * every value.
	 */
	public static void main(String[] args) throws Exception {
		LongColumn col = new LongColumn();
		col.set(100000, 100000);
		for(int i=0; i<100000; i++) {
			col.set(i, i);
		}
		for(int i=0; i<=100000; i++) {
			if(col.get(i) != i) {
				throw new Exception("col.get(" + i + ") != " + i);
			}
		}
		System.out.println("col array: " + col.values);
	}

	public int bytesUsed() {
		return bytesUsed(values);
	}

	@Override
	protected int bytesUsedBySecondLevel(Object array) {
		long[] longArray = (long[])array;
		// A full block counts as OBJ_SIZE plus 8192 bytes: 1024 longs at 8 bytes each.
		return OBJ_SIZE + 8 * longArray.length;
	}
}
