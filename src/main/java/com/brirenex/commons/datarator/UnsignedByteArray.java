/*
 * Holds values in the range 0 to 255 as bytes in a fixed 1024-slot array, masking on write and on
 * read.
 */
package com.brirenex.commons.datarator;

public class UnsignedByteArray extends AnyIntArray {
    private byte[] array = new byte[1024];


    long absoluteMin() {
        return 0;
    }
    long absoluteMax() {
        return 255;
    }
    public long get(int index) {
        return b2l(array[index]);
    }
    public void set(int index, long value) {
        updateMinMax(value);
        array[index] = l2b(value);
    }

    static byte l2b(long ell) {
        return (byte)(ell & 0xFF);
    }
    static long b2l(byte b) {
        // Masking undoes sign extension, e.g. a stored byte of -1 reads back as 255.
        return b & 0xFF;
    }

}
