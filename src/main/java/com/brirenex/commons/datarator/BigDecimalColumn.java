/*
 * Stores BigDecimal values by int index in lazily allocated chunks of 1024 slots, so only touched
 * chunks take memory. index >> 10 picks the chunk and index % 1024 the slot, and the chunk table
 * doubles as needed. Memory is estimated per chunk for the inherited bytesUsed.
 */
package com.brirenex.commons.datarator;

import java.math.BigDecimal;

public class BigDecimalColumn extends ArrayColumn
{
    static final int BUF_SIZE_SHIFT = 10;
    static final int BUF_SIZE = 1 << BUF_SIZE_SHIFT;    
    static final int INITIAL_BUF_ARRAY = 8;
    
    BigDecimal[] [] values = new BigDecimal[INITIAL_BUF_ARRAY][];
    
    public void set(int index, BigDecimal value) {
        int bufNum = index >> BUF_SIZE_SHIFT;
        // Doubles from the current length until bufNum fits, e.g. index 9000 gives bufNum 8, so a
        // table of 8 grows to 16.
        if (bufNum >= values.length) {
            // not big enough;  grow...
            int newSize = values.length;
            while (newSize <= bufNum) newSize *= 2;
            
            BigDecimal [] [] newValues = new BigDecimal[newSize][];
            System.arraycopy(values, 0, newValues, 0, values.length);
            values = newValues;
        }
        BigDecimal [] valBuf = values[bufNum];
        if (valBuf == null) {
            valBuf = new BigDecimal[BUF_SIZE];
            values[bufNum] = valBuf;
        }
        valBuf[index % BUF_SIZE] = value;
    }
    
    public BigDecimal get(int index) {
        int bufNum = index >> BUF_SIZE_SHIFT;
        // Beyond the table, or in an unallocated chunk, 0 is returned; an unset slot inside an
        // allocated chunk returns null.
        if (bufNum >= values.length) return new BigDecimal(0); // out of range
        BigDecimal [] valBuf = values[bufNum];
        if (valBuf == null) return new BigDecimal(0); // out of range
        return valBuf[index % BUF_SIZE];        
    }
    
    public int bytesUsed() {
    	return bytesUsed(values);
    }
    
    @Override
    protected int bytesUsedBySecondLevel(Object array) {
    	BigDecimal[] bdArray = (BigDecimal[]) array;
    	// Chunk header plus one reference per slot, then, for each non-null value, 64 plus its
    	// unscaled value's bit length / 8; e.g. 12.50 (unscaled 1250, 11 bits) adds 65.
    	int size = OBJ_SIZE + bdArray.length * REF_SIZE;
    	for (int i = 0; i < bdArray.length; i++) {
    		if (bdArray[i] != null)
    			size += 64 + bdArray[i].unscaledValue().bitLength() / 8;
    	}
    	return size;
    }
}
