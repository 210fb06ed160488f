/*
 * Stores int values in a fixed 1024-slot array behind the long-based AnyIntArray interface; set
 * records each value in the min/max tracking before narrowing it to int.
 */
package com.brirenex.commons.datarator;

class IntArray extends AnyIntArray
{
    private int[] array = new int[1024];

    long absoluteMin()
    {
        return Integer.MIN_VALUE;
    }

    long absoluteMax()
    {
        return Integer.MAX_VALUE;
    }

    public long get(int index)
    {
        return array[index];
    }

    public void set(int index, long value)
    {
        updateMinMax(value);
        array[index] = (int)value;
    }
}
