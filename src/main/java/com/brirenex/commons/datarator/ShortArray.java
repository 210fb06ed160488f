package com.brirenex.commons.datarator;

/**
 * Holds -32768..32767 in one short per slot. The 1024 slots match one column block.
 */
public class ShortArray extends AnyIntArray {
    private short[] array = new short[1024];

    @Override
    long absoluteMin() {return Short.MIN_VALUE;}
    @Override
    long absoluteMax() {return Short.MAX_VALUE;}

    @Override
    public long get(int index) {
        return array[index];
    }

    @Override
    public void set(int index, long value) {
        updateMinMax(value);
        array[index] = (short) value;
    }
}
