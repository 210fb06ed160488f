/*
 * Stores ints by index in 1024-entry buffers that are created on first write, under a top-level
 * array that doubles as needed. Reads of positions never written return 0. For example, index 5000
 * maps to buffer 5000 >> 10 = 4, slot 904.
 */
package com.brirenex.commons.datarator;

public class IntegerColumn extends ArrayColumn
{
    static final int DATA_SIZE = Integer.SIZE / 8;
    static final int BUF_SIZE = 1024;
    static final int BUF_SIZE_SHIFT = 10;
    static final int INITIAL_BUF_ARRAY = 8;

    int[][] values = new int[INITIAL_BUF_ARRAY][];

    public void set(int index, int value)
    {
        int bufNum = index >> BUF_SIZE_SHIFT;

        // double the number of buffers if we hit the end
        if (bufNum >= values.length)
        {
            int newSize = values.length;
            // Doubling continues until bufNum fits; for example, index 9000 gives buffer 8, so 8
            // slots grow to 16.
            while (newSize <= bufNum)
            {
                newSize *= 2;
            }
            int newValues[][] = new int[newSize][];
            System.arraycopy(values, 0, newValues, 0, values.length);
            values = newValues;
        }

        int valBuf[] = values[bufNum];
        if (valBuf == null)
        {
            valBuf = new int[BUF_SIZE];
            values[bufNum] = valBuf;
        }
        valBuf[index % BUF_SIZE] = value;
    }

    public int get(int index)
    {
        int bufNum = index >> BUF_SIZE_SHIFT;
        // Reads never allocate storage, so a missing top-level slot or buffer reads as 0.
        if (bufNum >= values.length)
        {
            return 0;
        }
        int[] valBuf = values[bufNum];
        if (valBuf == null)
        {
            return 0;
        }
        return valBuf[index % BUF_SIZE];
    }

    /**
     * Self-check that writes 0 to 4999 across five buffers and verifies each value read back.
     */
    public static void main(String[] args) throws Exception
    {
        IntegerColumn col = new IntegerColumn();
        for (int i = 0; i < 5000; i++)
        {
            col.set(i, i);
        }
        for (int i = 0; i < 5000; i++)
        {
            if (col.get(i) != i)
            {
                throw new Exception("col.get(" + i + ") != " + i);
            }
        }
        System.out.println("col array: " + col.values);

    }
    public int bytesUsed(){
        return bytesUsed(this.values);
    }
    @Override
    protected int bytesUsedBySecondLevel(Object array){
        int[] intArray = (int[]) array;
        // 12 bytes of array overhead plus the element data
        return OBJ_SIZE + DATA_SIZE * intArray.length;
    }
}
