/*
 * Holds values in the range 0 to 65535 as shorts in a fixed 1024-slot array, masking on write and
 * on read.
 */
package com.brirenex.commons.datarator;

public class UnsignedShortArray extends AnyIntArray {
    private short[] array = new short[1024];


    long absoluteMin() {
        return 0;
    }
    long absoluteMax() {
        return 65535;
    }
    public long get(int index) {
        return s2l(array[index]);
    }
    public void set(int index, long value) {
        updateMinMax(value);
        array[index] = l2s(value);
    }

    static short l2s(long ell) {
        return (short)(ell & 0xFFFF);
    }
    static long s2l(short s) {
        // Masking undoes sign extension, e.g. a stored short of -1 reads back as 65535.
        return s & 0xFFFF;
    }

}
