package com.brirenex.commons.datarator;

import java.io.Serializable;

/**
 * Positions start (inclusive) to end (exclusive) that a group member or detail range covers in the
 * paged row order.
 */
public class PagingRange implements Serializable {

    private int start;
    private int end;

    public PagingRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
