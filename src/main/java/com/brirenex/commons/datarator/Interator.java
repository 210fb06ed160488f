package com.brirenex.commons.datarator;

import com.brirenex.commons.intset.IntSet;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read-only iterator over the set's bits below limit, in nextSetBit order.
 */
public class Interator implements Iterator<Integer> {
    private int curr = -1;
    private int next = -1;
    private int limit;
    private IntSet set;
    
    public Interator(IntSet set, int limit){
    		this.set = set;
        this.limit = limit;
    }
    
    public Interator(IntSet set){
        this(set, Integer.MAX_VALUE);
        // An 'all' set needs a finite limit for the iteration to end.
        if (set.isAll()){
            throw new IllegalArgumentException("iterating over 'all' set with no limit");
        }
    }
    
    @Override
    public boolean hasNext() {
        // next is fetched only once curr has caught up, so hasNext is idempotent. A -1 means no
        // more bits.
        // A null set means every index below limit.
        if (curr == next){
            next = this.set == null ? curr + 1 : this.set.nextSetBit(curr + 1);
        }
    		return (next != -1 && next < limit);
    }

    @Override
    public Integer next() {
        if (!hasNext()){
            throw new NoSuchElementException("called next() with hasNext() false");
        }
        curr = next;
    		return curr;
    }


    @Override
    public void remove() {
        throw new IllegalArgumentException("read-only iterator");
    }
    
    public int getIndex(){
    		// After next(), curr is itself a set bit, so this returns the value just returned.
    		return this.set == null ? curr : this.set.nextSetBit(curr);
    }
}
