/*
 * Stores objects in a growable two-level array of 1024-slot buffers. A buffer is allocated only
 * when an index inside it is first set. Reads from unallocated areas return null, and bytesUsed
 * estimates memory from the buffers.
 */
package com.brirenex.commons.datarator;

public class ObjectColumn extends  ArrayColumn {

    static final int BUF_SIZE = 1024;
    static final int BUF_SIZE_SHIFT = 10;
    static final int INITIAL_BUF_ARRAY = 8;

    Object[][] values = new Object[INITIAL_BUF_ARRAY][];


  public ObjectColumn() {
  }

  public void set(int index, Object value) {
    // Shifting by 10 divides by 1024, so index 2500 lands in buffer 2 at slot 2500 % 1024 = 452.
    int bufNum = (index>>BUF_SIZE_SHIFT);
    if(bufNum >= values.length) {
      int newSize = values.length;
      // Doubles the outer array until it covers bufNum: for index 9000, buffer 8 needs more than 8
      // slots, so the array grows from 8 to 16.
      while(newSize <= bufNum) {
        newSize *= 2;
      }
      Object[][] newValues = new Object[newSize][];
      System.arraycopy(values, 0, newValues, 0, values.length);
      values = newValues;
    }
    Object[] valBuf = values[bufNum];
    if(valBuf == null) {
        valBuf = new Object[BUF_SIZE];
        values[bufNum] = valBuf;
    }
    valBuf[index%BUF_SIZE] = value;
  }

  public Object get(int index)
  {
    int bufNum = (index>>BUF_SIZE_SHIFT);
    // An index past the outer array or in an unallocated buffer reads as null rather than
    // throwing.
    if(bufNum >= values.length) {
      return null;
    }
    Object[] valBuf = values[bufNum];
    if(valBuf == null) {
        return null;
    }
    return valBuf[index%BUF_SIZE];
  }

  public int bytesUsed() {
    return bytesUsed(values);
  }

  @Override
  protected int bytesUsedBySecondLevel(Object array){
      Object[] bdArray = (Object[])array;
      // array header plus one reference per slot, and an estimate per stored object
      int size = OBJ_SIZE + bdArray.length*REF_SIZE;
      for (int i = 0; i < bdArray.length; i++) {
          if(bdArray[i]!=null){
              size +=OBJ_SIZE;
          }
      }
      return size;
  }


}
