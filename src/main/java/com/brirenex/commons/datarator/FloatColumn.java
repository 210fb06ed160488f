/*
 * Stores floats by row index in 1024-slot blocks held in a top-level array. set doubles the top
 * array and creates a block on first write into it, while get reads 0 where no block exists.
 */
package com.brirenex.commons.datarator;

/**
 * Numeric data column for float primitive type
 */
public class FloatColumn extends ArrayColumn {
	static final int BUF_SIZE = 1024;
	static final int BUF_SIZE_SHIFT = 10;
	static final int INITIAL_BUF_ARRAY = 8;
	float[][] values = new float[INITIAL_BUF_ARRAY][];
	
	public void set( int index, float value ) {
		int bufNum = index >> BUF_SIZE_SHIFT;
		if ( bufNum >= values.length ) {
			// Doubles until the block fits, e.g. index 20000 is block 19, so 8 grows to 16, then
			// 32.
			int newSize = values.length;
			while ( newSize <= bufNum ) newSize *= 2;
			float[][] newValues = new float[newSize][];
			System.arraycopy(values, 0, newValues, 0, values.length);
			values = newValues;
		}
		float[] valBuf = values[bufNum];
		if ( valBuf == null ) {
			valBuf = new float[BUF_SIZE];
			values[bufNum] = valBuf;
		}
		// For example, index 5000 is block 4, slot 904.
		int idx = index % BUF_SIZE;
		valBuf[idx] = value;
		
	}

	public float get( int index ) {
		int bufNum = index >> BUF_SIZE_SHIFT;
		// Reading past the written range gives 0, the same as an unwritten slot in an existing
		// block.
		if ( bufNum >= values.length ) return 0;
		float[] valBuf = values[bufNum];
		if ( valBuf == null ) return 0;
		int idx = index % BUF_SIZE;
		return valBuf[idx];
	}
	
	/**
	 * Writes 0..4999, which spans five blocks, and reads each value back.
	 */
	public static void main( String[] args ) throws Exception {
		FloatColumn col = new FloatColumn();
		for( int i = 0; i < 5000; i++ ) {
			col.set( i, i );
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
		float[] floatArray = (float[]) array;
		// A 12-byte array header plus 4 bytes per float, e.g. a full block is 12+1024*4 = 4108.
		return OBJ_SIZE+(floatArray.length*4);
	}
}
