/*
 * Stores longs by row in 1024-row blocks, each backed by an integer array type picked from a fixed
 * list of templates. A block starts with the first type that fits its first value and is swapped
 * for a wider one, with its contents copied, when a value it cannot hold arrives. Rows never set
 * read as 0, and the memory estimate counts every block at 4 bytes per slot whatever its actual
 * type.
 */
package com.brirenex.commons.datarator;

public class VarSizeIntegerColumn extends ArrayColumn
{
	final static int DATA_SIZE = 4;
	static final int BUF_SIZE=1024;
	static final int BUF_SIZE_SHIFT=10;
	static final int INITIAL_BUF_ARRAY=8;

    AnyIntArray[] values = new AnyIntArray[INITIAL_BUF_ARRAY];
    /**
     * Order matters: getBigEnoughArray walks this list front to back and returns a new instance of
     * the first template whose fits accepts every given value.
     */
    private static AnyIntArray[] templates = {
        new UnsignedByteArray(),
        new ByteArray(),
        new UnsignedShortArray(),
        new ShortArray(),
        new UnsignedIntArray(),
        new IntArray(),
        new LongArray(),
    };

    static AnyIntArray getBigEnoughArray(long... vals) {
        for(AnyIntArray array : templates) {
            boolean fits = true;
            for(long v : vals) {
                if(!array.fits(v)) {
                    fits = false;
                    break;
                }
            }
            if(fits) {
                try {
                    return array.getClass().newInstance();
                } catch (Exception e) {
                    throw new IllegalArgumentException("Exception creating new " + array.getClass().getName(), e);
                }
            }
        }
        // Reached only when no template, the last one included, accepts all the values.
        throw new IllegalArgumentException("Houston, we have a problem");
    }

    public void set(int index, long value)
    {
    	int bufNum = index >> BUF_SIZE_SHIFT;

    	if (bufNum >= values.length)
    	{
    		int newSize = values.length;
        	while (newSize <= bufNum)
            	newSize *= 2;
            AnyIntArray[] newValues = new AnyIntArray[newSize];
        	System.arraycopy(values, 0, newValues, 0, values.length);
        	values = newValues;
    	}
        AnyIntArray array = values[bufNum];
    	if (array == null)
    	{
            array = getBigEnoughArray(value);
    		values[bufNum] = array;
    	} else if(!array.fits(value)) {
            AnyIntArray tooSmall = array;
            // The block's current min and max are passed as well, so the chosen type holds the
            // entries being copied and not only the new value.
            array = getBigEnoughArray(value, tooSmall.min(), tooSmall.max());
            array.copy(tooSmall);
            values[bufNum] = array;
        }
    	// Written after any widening, so the value lands in the array now stored in values and its
    	// min and max are updated there.
    	array.set(index % BUF_SIZE, value);
    }

    public long get(int index)
    {
    	int bufNum = index >> BUF_SIZE_SHIFT;
    	// Rows past the allocated blocks read as 0, the same as a stored zero.
    	if (bufNum >= values.length)
    		return 0;
        AnyIntArray array = values[bufNum];
    	if (array == null)
    		return 0;
    	return array.get(index % BUF_SIZE);
    }


    public static void main(String[] args) throws Exception {
        VarSizeIntegerColumn col = new VarSizeIntegerColumn();
        for (int i = 0; i < 5000; i++)
            col.set(i, i);
        for (int i = 0; i < 5000; i++) {
            if (col.get(i) != i)
                throw new Exception("col.get("+i+") != "+i);
        }
        System.out.println("col array: " + col.values);
    }


    public int bytesUsed()
    {
    	return bytesUsed(values);
    }
    protected int bytesUsedBySecondLevel(Object array)
    {
        // Each block holds BUF_SIZE slots, estimated at DATA_SIZE bytes each.
    	return OBJ_SIZE + DATA_SIZE * BUF_SIZE;
    }

}
