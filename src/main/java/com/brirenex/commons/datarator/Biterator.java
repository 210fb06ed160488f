/*
 * Iterates the set bit positions of a BitSet in ascending order, caching the next position so
 * repeated hasNext calls do not advance; curr == next marks the lookahead as stale.
 */
package com.brirenex.commons.datarator;

import java.util.BitSet;
import java.util.Iterator;

public class Biterator implements Iterator<Integer> {

    int curr = -1;
    int next = -1;
    BitSet set = null;

    public Biterator(BitSet set) {
        this.set = set;
    }

    @Override
    public boolean hasNext() {
        if (curr == next) next = set.nextSetBit(curr+1);
        return next != -1;
    }

    @Override
    public Integer next() {
        // Fetches the lookahead if hasNext was not called; past the last set bit it returns -1, so
        // callers should check hasNext first.
        if (curr == next) hasNext();
        curr = next;
        return curr;
    }

    /**
     * Prints 0, 1, 4, 8, 9 and 16.
     */
    public static void main(String [] args) {
        BitSet set = new BitSet();
        set.set(0);
        set.set(1);
        set.set(4);
        set.set(8);
        set.set(9);
        set.set(16);

        Biterator bi = new Biterator(set);
        while (bi.hasNext()) System.out.println(bi.next());
    }

    @Override
    public void remove() {
        throw new IllegalArgumentException("read-only iterator");
    }
    
}
