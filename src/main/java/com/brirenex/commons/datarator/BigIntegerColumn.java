/*
 * Stores BigInteger values by int index in lazily allocated chunks of 1024 slots. index >> 10
 * selects the chunk and index % 1024 the slot, and unallocated chunks read as zero. The memory
 * estimate counts each chunk's references plus a size per stored number.
 */
package com.brirenex.commons.datarator;

import java.math.BigInteger;

public class BigIntegerColumn extends ArrayColumn {
    static final int BUF_SIZE_SHIFT = 10;
    static final int BUF_SIZE = 1 << BUF_SIZE_SHIFT;    
    static final int INITIAL_BUF_ARRAY = 8;
    
    BigInteger[] [] values = new BigInteger[INITIAL_BUF_ARRAY][];
    
    public void set(int index, BigInteger value) {
        int bufNum = index >> BUF_SIZE_SHIFT;
        // Doubles until bufNum fits, e.g. index 20000 gives bufNum 19, so a table of 8 grows to 16
        // and then 32.
        if (bufNum >= values.length) {
            // not big enough;  grow...
            int newSize = values.length;
            while (newSize <= bufNum) newSize *= 2;
            
            BigInteger [] [] newValues = new BigInteger[newSize][];
            System.arraycopy(values, 0, newValues, 0, values.length);
            values = newValues;
        }
        BigInteger [] valBuf = values[bufNum];
        if (valBuf == null) {
            valBuf = new BigInteger[BUF_SIZE];
            values[bufNum] = valBuf;
        }
        valBuf[index % BUF_SIZE] = value;
    }
    
    public BigInteger get(int index) {
        int bufNum = index >> BUF_SIZE_SHIFT;
        // An unset slot inside an allocated chunk returns null, not ZERO.
        if (bufNum >= values.length) return BigInteger.ZERO; // out of range
        BigInteger [] valBuf = values[bufNum];
        if (valBuf == null) return BigInteger.ZERO; // out of range
        return valBuf[index % BUF_SIZE];        
    }
    
    public int bytesUsed() {
    	return bytesUsed(values);
    }
    
    @Override
    protected int bytesUsedBySecondLevel(Object array) {
		BigInteger[] bdArray = (BigInteger[]) array;
		// Chunk header plus references, then 40 plus bit length / 8 for each non-null entry; e.g.
		// 1000 (10 bits) adds 41.
		int size = OBJ_SIZE + bdArray.length * REF_SIZE;
		for (int i = 0; i < bdArray.length; i++) {
			if (bdArray[i] != null)
				size += 40 + bdArray[i].bitLength() / 8;
		}
		return size;	
    	}
}
