/*
 * Read-only view over another column that exposes its rows from start (inclusive) to end
 * (exclusive) as rows 0 upward. Reads and compares add start to the row before delegating, and a
 * row at or past end-start gives null from get and an exception from compare.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;

public class SubColumn extends BaseColumnAdapter
{
	private DataColumn base;
	private int start;	// inclusive
	private int end;	// exclusive
	
	public SubColumn(BaseColumnAdapter base, int start, int end) throws DataSetException
	{
		this.base=base;
		this.start=start;
		this.end=end;
	}
	
	public void set(int index, Object value) throws DataSetException
	{
		throw new  DataSetException("SubColumns are read-only");
	}
	
	private boolean inbounds(int row)
	{
		return (row<(end-start));
	}

	public Object get(int row)
	{
		return inbounds(row) ? base.get(start+row) : null;
	}

	public Class getType() { return base.getType(); }

	public int compare(int index1, int index2) { 
		if (inbounds(index1) && inbounds(index2))
			return base.compare(index1+start, index2+start);
 
		throw new ArrayIndexOutOfBoundsException("index out of range on compare()"); 
	}
	/**
	 * The smaller of the window length and what the base still holds past start, e.g. start 10,
	 * end 50 over a 30-row base gives 20.
	 */
	public int size() { return Math.min(base.size()-start, end-start); }


	public boolean cacheObjectVersionsOfPrimitives() {
		return base.cacheObjectVersionsOfPrimitives();
	}
}
