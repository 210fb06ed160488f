package com.brirenex.commons.dimengine;

import java.io.Serializable;

/**
 * The leaf indexes a tree node spans, both ends inclusive: a leaf has lower == upper, an inner
 * node runs from its first leaf to its last.
 */
public class NodeRange implements Serializable {

	private final int lowerIndex;
	private final int upperIndex;

	public NodeRange(int lowerIndex, int upperIndex) {
		this.lowerIndex = lowerIndex;
		this.upperIndex = upperIndex;
	}

	public int getLowerIndex() {
		return lowerIndex;
	}

	public int getUpperIndex() {
		return upperIndex;
	}
}
