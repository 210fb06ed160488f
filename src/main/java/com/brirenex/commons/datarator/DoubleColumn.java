/*
 * Column of doubles stored in lazily allocated 1024-element chunks that are reached through a
 * growable outer array. The row index picks the chunk by shifting and the slot by remainder. Rows
 * never set read as 0, and memory is counted only for allocated chunks.
 */
package com.brirenex.commons.datarator;

/**
 * Numeric data column for double primitive type
 */
public class DoubleColumn extends ArrayColumn {
	static final int BUF_SIZE = 1024;
	/**
	 * Must stay log2(BUF_SIZE) so that the shift and the remainder split an index the same way.
	 */
	static final int BUF_SIZE_SHIFT = 10;
	static final int INITIAL_BUF_ARRAY = 8;
	double[][] values = new double[INITIAL_BUF_ARRAY][];
	
	public void set( int index, double value ) {
		// Example: index 5000 gives chunk 5000>>10 = 4 and slot 5000%1024 = 904.
		int bufNum = index >> BUF_SIZE_SHIFT;
		if ( bufNum >= values.length ) {
			int newSize = values.length;
			while ( newSize <= bufNum ) newSize *= 2;
			double[][] newValues = new double[newSize][];
			System.arraycopy(values, 0, newValues, 0, values.length);
			values = newValues;
		}
		double[] valBuf = values[bufNum];
		if ( valBuf == null ) {
			valBuf = new double[BUF_SIZE];
			values[bufNum] = valBuf;
		}
		int idx = index % BUF_SIZE;
		valBuf[idx] = value;
		
	}

	public double get( int index ) {
		int bufNum = index >> BUF_SIZE_SHIFT;
		// Reads beyond the allocated chunks return 0 rather than growing the array.
		if ( bufNum >= values.length ) return 0;
		double[] valBuf = values[bufNum];
		if ( valBuf == null ) return 0;
		int idx = index % BUF_SIZE;
		return valBuf[idx];
	}
	
	/**
	 * Self-check that writes then reads 5000 values, crossing four chunk boundaries, and throws on
	 * the first mismatch.
	 */
	public static void main( String[] args ) throws Exception {
		DoubleColumn col = new DoubleColumn();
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
		double[] doubleArray = (double[]) array;
		// One full chunk counts as OBJ_SIZE + 1024*8 = OBJ_SIZE + 8192 bytes.
		return OBJ_SIZE+(doubleArray.length*8);
	}
}
