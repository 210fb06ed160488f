/*
 * Abstract long-valued array where each subclass supplies element access and its own representable
 * bounds, while this class tracks the observed min and max and copies element by element between
 * arrays.
 */
package com.brirenex.commons.datarator;

import java.io.Serializable;

public abstract class AnyIntArray implements Cloneable, Serializable
{

    
    
    abstract long get(int i);
    
    abstract void set(int i, long value);
    
    abstract long absoluteMin();

    abstract long absoluteMax();
    
    
    private long min;
    private long max;

    long min() { return min; }
    long max() { return max; }
    
    void setMin(long min) {
        this.min = min;
    }

    void setMax(long max) {
        this.max = max;
    }

    /**
     * Widens the tracked range only when the value falls outside it, so repeated calls keep min no
     * greater than max.
     */
    void updateMinMax(long value) {
        if (value > max()) {
            setMax(value);
        }
        if (value < min()) {
            setMin(value);
        }
    }
    
    /**
     * Checks against the subclass's representable bounds, not the observed min/max.
     */
    boolean fits(long value) {
        return (value <= absoluteMax() && value >= absoluteMin());
    }
    
    /**
     * Copies a fixed 1024 slots through get/set, so both arrays must accept those indices.
     */
    void copy(AnyIntArray from) {
        for (int i = 0; i < 1024; ++i) {
            this.set(i,from.get(i));
        }
    }

    
    
}
