/*
 * Stores shorts by row index in 1024-slot blocks held in a top-level array. set grows the top
 * array by doubling and allocates a block on first write, while get answers 0 for blocks never
 * written.
 */
package com.brirenex.commons.datarator;

/**
 * Numeric data column for short primitive type
 */
public class ShortColumn extends ArrayColumn {
	static final int BUF_SIZE = 1024;
	static final int BUF_SIZE_SHIFT = 10;
	static final int INITIAL_BUF_ARRAY = 8;
	short[][] values = new short[INITIAL_BUF_ARRAY][];
	
	public void set( int index, short value ) {
		int bufNum = index >> BUF_SIZE_SHIFT;
		if ( bufNum >= values.length ) {
			// For example, index 9000 is block 8, so the array of 8 grows to 16.
			int newSize = values.length;
			while ( newSize <= bufNum ) newSize *= 2;
			short[][] newValues = new short[newSize][];
			System.arraycopy(values, 0, newValues, 0, values.length);
			values = newValues;
		}
		short[] valBuf = values[bufNum];
		if ( valBuf == null ) {
			valBuf = new short[BUF_SIZE];
			values[bufNum] = valBuf;
		}
		// For example, index 1030 lands in block 1, slot 6.
		int idx = index % BUF_SIZE;
		valBuf[idx] = value;
		
	}

	public short get( int index ) {
		int bufNum = index >> BUF_SIZE_SHIFT;
		// No exception for out-of-range reads: missing blocks read as 0.
		if ( bufNum >= values.length ) return 0;
		short[] valBuf = values[bufNum];
		if ( valBuf == null ) return 0;
		int idx = index % BUF_SIZE;
		return valBuf[idx];
	}
	
	public static void main( String[] args ) throws Exception {
		ShortColumn col = new ShortColumn();
		for( int i = 0; i < 5000; i++ ) {
			// Values up to 4999 fit in a short, so the cast keeps each value and the later
			// comparison holds.
			col.set( i, (short) i );
		}
		for( int i = 0; i < 5000; i++ ) {
			if ( col.get(i) != i ) {
				throw new Exception( "col.get(" + i + ") != " + i );
			}
		}
		
		System.out.println( "col array: " + col.values );
		
	}
    
    public int bytesUsed() { return bytesUsed( values ); }

	@Override
	protected int bytesUsedBySecondLevel(Object array) {
		short[] shortArray = (short[]) array;
		// A 12-byte array header plus 2 bytes per short, e.g. a full block is 12+1024*2 = 2060.
		return OBJ_SIZE+(shortArray.length*2);
	}
}
