/*
 * Walks a RandomAccessDataSet over a half-open row range, reading cells of the current row by
 * column name or index. The cursor starts one row before the range, so next must be called before
 * the first read, and rewind puts the cursor back there. With caching on, values are memoized
 * separately per name and per index until the next call to next.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.RandomAccessDataSet;
import com.brirenex.commons.dimengine.TreeNode;

import java.util.HashMap;
import java.util.Map;

public class RandomAccessDataSetIterator extends AbstractDataSetIterator {
	protected int index;
	protected int start, end;
	protected RandomAccessDataSet ds;
	private Map<String,Object> cache = new HashMap<String, Object>();
	private Map<Integer,Object> colCache = new HashMap<Integer, Object>();
	private boolean cacheable = false;
    
    public RandomAccessDataSetIterator(RandomAccessDataSet ds) {
    	this(ds,0,ds.getRowCount());
    }
    
	@Override
    protected DataSet getDataSet() {
	    return ds;
    }

	public RandomAccessDataSetIterator(RandomAccessDataSet ds, int start, int end) {
		this.ds = ds;
		// Both bounds are stored one lower so next can pre-increment: start 0 and end 3 give index
		// -1 and end 2, so next yields rows 0, 1 and 2 and then returns false.
		this.start = index = start - 1;
		this.end = end - 1;
	}
	 
	public boolean next() {
		if (cacheable){
			cache.clear();
			colCache.clear();
		}

		if (index < end) {
			++index;
			return true;
		} else {
			return false;
		}
	}

	public Object getObject(String name) throws DataSetException {
		Object result;
		if (cacheable &&  cache.containsKey(name))
			result = cache.get(name);
		else {
			result = ds.getObject(index,name);
			if (cacheable)
				cache.put(name, result);
		}
		return result;
	}

	public Object getObject(int colIndex) throws DataSetException {
		Object result;
		if (cacheable &&  colCache.containsKey(colIndex))
			result = colCache.get(colIndex);
		else {
			result = ds.getObject(index, colIndex);
			if (cacheable)
				colCache.put(colIndex, result);
		}
		return result;
	}

	public void rewind() {
		index = start;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	@Override
    public TreeNode getTreeNode() {
	    return ds.getTreeNode();
    }
}
