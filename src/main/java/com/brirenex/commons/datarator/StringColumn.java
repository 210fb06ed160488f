/*
 * Stores strings by integer row in two levels: a top array of 1024-slot blocks, where each block
 * is created only when a row in it is first set and the top array doubles whenever a row falls
 * past its end. get returns null for any row whose block was never created, and bytesUsed hands
 * the top array to the inherited helper, which uses bytesUsedBySecondLevel for each block.
 */
package com.brirenex.commons.datarator;

public class StringColumn extends ArrayColumn
{

	static final int BUF_SIZE=1024;
	static final int BUF_SIZE_SHIFT=10;
	static final int INITIAL_BUF_ARRAY=8;
	
    String[][] values = new String[INITIAL_BUF_ARRAY][];
    public void set(int index, String value)
    {
    	// The high bits pick the block and the low ten bits the slot, e.g. row 2500 goes to block
    	// 2, slot 452.
    	int bufNum = index >> BUF_SIZE_SHIFT;

    	if (bufNum >= values.length)
    	{
    		int newSize = values.length;
        	// Doubling from the current length, e.g. row 9000 is block 8, so a top array of 8
        	// grows to 16.
        	while (newSize <= bufNum)
            	newSize *= 2;
        	String[][] newValues = new String[newSize][];
        	System.arraycopy(values, 0, newValues, 0, values.length);
        	values = newValues;
    	}
    	String[] valBuf = values[bufNum];
    	if (valBuf == null)
    	{
    		valBuf = new String[BUF_SIZE];
    		values[bufNum] = valBuf;
    	}
    	valBuf[index % BUF_SIZE] = value;
    }

    public String get(int index)
    {
    	int bufNum = index >> BUF_SIZE_SHIFT;
    	if (bufNum >= values.length)
    		return null;
    	String[] valBuf = values[bufNum];
    	if (valBuf == null)
    		return null;
    	return valBuf[index % BUF_SIZE];
    }


    public static void main(String[] args) throws Exception {
        StringColumn col = new StringColumn();
        for (int i = 0; i < 5000; i++)
            col.set(i, String.valueOf(i));
        for (int i = 0; i < 5000; i++) {
            if (!col.get(i).equals(String.valueOf(i)))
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
    	String[] strArray = (String[])array;
    	int size = OBJ_SIZE + REF_SIZE * strArray.length;
    	for ( int i = 0; i < strArray.length; i++ )
    	{
    		if (strArray[i] == null )
    			continue;
    		// Each non-null string is estimated at 24 bytes plus two bytes per character.
    		size += 24 + strArray[i].length() * 2;
    	}
    	return size; 
    }

}
