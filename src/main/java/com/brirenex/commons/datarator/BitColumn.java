/*
 * Holds booleans by int index in lazily allocated chunks of 1024, growing the chunk table by
 * doubling; unset or out-of-range indexes read as false. main fills 5000 alternating values and
 * checks them back, throwing on the first mismatch.
 */
package com.brirenex.commons.datarator;

public class BitColumn
{
    static final int BUF_SIZE_SHIFT = 10;
    static final int BUF_SIZE = 1 << BUF_SIZE_SHIFT;    
    static final int INITIAL_BUF_ARRAY = 8;
    
    boolean[] [] values = new boolean[INITIAL_BUF_ARRAY][];
    
    public void set(int index, boolean value) {
        int bufNum = index >> BUF_SIZE_SHIFT;
        // E.g. index 3000 gives bufNum 2, inside the initial 8 chunks, so nothing grows; index
        // 8192 gives bufNum 8, and the table grows to 16.
        if (bufNum >= values.length) {
            // not big enough;  grow...
            int newSize = values.length;
            while (newSize <= bufNum) newSize *= 2;
            boolean [] [] newValues = new boolean[newSize][];
            System.arraycopy(values, 0, newValues, 0, values.length);
            values = newValues;
        }
        boolean [] valBuf = values[bufNum];
        if (valBuf == null) {
            valBuf = new boolean[BUF_SIZE];
            values[bufNum] = valBuf;
        }
        valBuf[index % BUF_SIZE] = value;
    }
    
    public boolean get(int index) {
        int bufNum = index >> BUF_SIZE_SHIFT;
        if (bufNum >= values.length) return false; // out of range
        boolean [] valBuf = values[bufNum];
        if (valBuf == null) return false; // out of range
        return valBuf[index % BUF_SIZE];        
    }
    
    public static void main(String [] args) throws Exception {
        BitColumn col = new BitColumn();
        // Indexes 0 to 4999 use chunks 0 to 4, all within the initial table.
        for (int i = 0; i < 5000; i++) {
            col.set(i, (i & 1) == 1);
        }

        for (int i = 0; i < 5000; i++) {
            if (col.get(i) != ((i & 1) == 1)) {
                throw new Exception("col.get(" + i + ") != " + i);
            }
        }
        
        System.out.println("col array: " + col.values);
    }
}
