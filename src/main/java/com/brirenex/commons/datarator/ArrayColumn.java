/*
 * Estimates the memory of an object array by charging a fixed header plus a reference per slot,
 * then adding what the subclass reports for each non-null element.
 */
package com.brirenex.commons.datarator;

import java.io.Serializable;

public abstract class ArrayColumn implements Serializable {
    // 12 byte java object header
    //  4 byte reference
    public static final int OBJ_SIZE = 12; //Object Size Definition
    public static final int REF_SIZE = 4; //Reference Size Definition

    /**
     * Example: three slots with one non-null value give 3*4+12 = 24 bytes plus that element's
     * second-level size.
     */
    protected int bytesUsed(Object[] values) {
        int size = 0;
        {
            size = (values.length * REF_SIZE) + OBJ_SIZE;
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    size += bytesUsedBySecondLevel(values[i]);
                }
            }
        }
        return size;
    }
    
    
    
    protected abstract int bytesUsedBySecondLevel(Object value);
    
}
