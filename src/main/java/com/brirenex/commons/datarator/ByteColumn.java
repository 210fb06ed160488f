/*
 * Stores bytes by int index in lazily allocated chunks of 1024, doubling the chunk table when an
 * index lands past it. Unallocated chunks and unset slots both read as 0. main round-trips 5000
 * values as a self-check.
 */
package com.brirenex.commons.datarator;

public class ByteColumn extends ArrayColumn {
    static final int BUF_SIZE_SHIFT = 10;
    static final int BUF_SIZE = 1 << BUF_SIZE_SHIFT;    
    static final int INITIAL_BUF_ARRAY = 8;
    
    byte[] [] values = new byte[INITIAL_BUF_ARRAY][];
    
    public void set(int index, byte value) {
        int bufNum = index >> BUF_SIZE_SHIFT;
        // E.g. index 9000 gives bufNum 8, so the table of 8 grows to 16.
        if (bufNum >= values.length) {
            // not big enough;  grow...
            int newSize = values.length;
            while (newSize <= bufNum) newSize *= 2;
            byte [] [] newValues = new byte[newSize][];
            System.arraycopy(values, 0, newValues, 0, values.length);
            values = newValues;
        }
        byte [] valBuf = values[bufNum];
        if (valBuf == null) {
            valBuf = new byte[BUF_SIZE];
            values[bufNum] = valBuf;
        }
        valBuf[index % BUF_SIZE] = value;
    }
    
    public byte get(int index) {
        int bufNum = index >> BUF_SIZE_SHIFT;
        if (bufNum >= values.length) return 0; // out of range
        byte [] valBuf = values[bufNum];
        if (valBuf == null) return 0; // out of range
        return valBuf[index % BUF_SIZE];        
    }
    
    public static void main(String [] args) throws Exception {
        ByteColumn col = new ByteColumn();
        for (int i = 0; i < 5000; i++) {
            // The cast wraps larger ints, e.g. 300 is stored as 44; the check applies the same
            // cast.
            col.set(i, (byte) i);
        }

        for (int i = 0; i < 5000; i++) {
            if (col.get(i) != (byte) i) {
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
    	byte[] byteArray = (byte[]) array;
    	// One byte per slot plus the header, so a 1024-slot chunk counts as OBJ_SIZE + 1024.
    	return OBJ_SIZE + byteArray.length;
    }
}
