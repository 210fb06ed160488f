/*
 * Fixed 1024-entry byte store for long values that updates the inherited min/max before narrowing
 * each value to a byte.
 */
package com.brirenex.commons.datarator;

public class ByteArray extends AnyIntArray
{        
    private byte [] array = new byte[1024];
   
    @Override
    long absoluteMin() {return Byte.MIN_VALUE;}
    @Override
    long absoluteMax() {return Byte.MAX_VALUE;}
    
    @Override
    public long get(int index)
    {
        return (long)array[index];
    }

    @Override
    public void set(int index, long value) {
        updateMinMax(value);
        array[index] = (byte)value;        
    }
}
