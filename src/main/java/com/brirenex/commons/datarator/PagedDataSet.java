/*
 * Contract for a dataset that reports its page sizes as an int array.
 */
package com.brirenex.commons.datarator;

public interface PagedDataSet {

    public int[] getPageSizes();
}
