/*
 * Holds values in the range 0 to 4294967295 as ints in a fixed 1024-slot array, masking on write
 * and on read.
 */
package com.brirenex.commons.datarator;

class UnsignedIntArray extends AnyIntArray {
    private int[] array = new int[1024];


    long absoluteMin() {
        return 0;
    }
    long absoluteMax() {
        return 0xFFFFFFFFL;
    }
    public long get(int index) {
        return i2l(array[index]);
    }
    public void set(int index, long value) {
        updateMinMax(value);
        array[index] = l2i(value);
    }

    static int l2i(long ell) {
        return (int)(ell & 0xFFFFFFFFL);
    }
    static long i2l(int i) {
        // Masking undoes sign extension, e.g. a stored int of -1 reads back as 4294967295.
        return i & 0xFFFFFFFFL;
    }

}
