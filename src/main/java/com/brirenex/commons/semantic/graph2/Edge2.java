package com.brirenex.commons.semantic.graph2;

import com.brirenex.commons.datarator.Join;

/**
 * graph edge defined by {@link Node2} at its end points, left and right,
 * and an integer weight.   Compare method compares weight.
 *
 */
public interface Edge2 extends Comparable<Edge2> {

    /**
     * CompositeEdge throws UnsupportedOperationException here.
     */
    public Join getJoin();

    public int getWeight();

    public String getLeftId();

    public String getRightId();

    /**
     * Returns an edge with left and right swapped.
     */
    public Edge2 reverse();

    public Edge2 clone();

}
