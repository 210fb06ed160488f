package com.brirenex.commons.semantic.graph2;

/**
 * get, set methods for a heap backed by an array, which cannot be implemented in this class, have to be provided 
 * by concrete subclasses, which are bound to a particular type, to get around the restrictions of Java Generics
 */
public abstract class MinArrayHeap<T extends Comparable<T>> {
	/**
	 * Capacity of the backing array, including the unused slot 0.
	 */
	protected int arraySize;
    protected int lastIndex;  // position of the last element; the heap starts at index 1
    
 
    /**
     * The array is grown before lastIndex advances, so the new slot always exists. Returns the
     * element's final position after it sifts up.
     */
    public int insert(T e) {
    	checkArraySize();
        setNode((++lastIndex), e);
        return nodeUp(lastIndex);
    }
 
    public T removeTop()
    {
        // An empty heap returns null. Otherwise the top is swapped to the last slot and sifted
        // down over lastIndex-1, so the outgoing element takes no part before it is dropped.
        if(lastIndex <= 0) return null;
        exchange(1, lastIndex);
        nodeDown(1, lastIndex-1); 
        T retVal = getNode(lastIndex);
        lastIndex--;
        return retVal;
    }
    
    public T peekTop() { return getNode(1); }
    
    
    public T removeNode(int index)
    {
        if(lastIndex <= 0) return null;
        exchange(index, lastIndex);
        nodeDown(index, lastIndex-1); 
        if (index < lastIndex) nodeUp(index);
        T retVal = getNode(lastIndex);
        lastIndex--;
        return retVal;
    }
    
    // this is called when the already-computed tentative value of a node is reduced in 
    // a min array heap; then reposition the node based on the new lower tentative value
    /**
     * 
     * @param index
     * @return the int position of the node in the array, MOVED
     */
    public int repositionNode(int index) {
    	// An index outside 1..lastIndex returns 0. A single element stays at position 1.
    	if (index < 1) return 0;
    	if (index > lastIndex) return 0;
    	if (lastIndex == 1) return 1;
    	
        // Taking the node out and inserting it again lets a node whose value has dropped rise from
        // the bottom to its place.
        T targetNode = removeNode(index);
        int newIndex = insert(targetNode);  // guarantees array size check also
        return newIndex;
    }
    
    public boolean isEmpty() 
    {
        return lastIndex <=0;
    }
    
    public int size() {
    	return lastIndex;
    }
/* -------------------
 * private stuff
 * 
 * 
 */
   
    private int nodeDown(int index, int last)
    {
        int j=index;
        while (2*index <= last)   // while index has at least one child
        {
            j = 2*index;                  // left child of index 
            if (j<last && greater(j,j+1)) j++;    // get smaller child
            if (!greater(index, j)) break;              // index is not larger than its smaller child
            exchange(index, j);           // index has greater value than the child
            index = j;                    // do again at node of new index  
        }
        return j;
    }
 
    private int nodeUp(int index)
    {
        // The parent of position i is i/2; for example, position 5 has parent 2 and position 4 has
        // children 8 and 9.
        while(index > 1 && greater(index/2, index)) {
        	exchange(index, index/2);     // parent greater than index, then exchange
        	index = index/2;			  // to have recurse "up"
        }
        return index;
    }

    private void exchange(int first, int second)
    {
        T temp = getNode(first);
        setNode(first, getNode(second));
        setNode(second, temp);
    }

    private boolean greater(int first, int second)
    {
    	// Positions past lastIndex never compare greater, so stale slots beyond the live heap are
    	// never swapped in.
    	if (first > lastIndex) return false;
    	if (second > lastIndex) return false;
        T v1 = getNode(first);
        T v2 = getNode(second);
        if (v1.compareTo(v2) > 0) return true;
        return false;
    }
    
    private boolean equal(int first, int second)
    {
    	if (first > lastIndex) return false;
    	if (second > lastIndex) return false;
        T v1 = getNode(first);
        T v2 = getNode(second);
        if (v1.compareTo(v2) == 0) return true;
        return false;
    }
    
    private boolean less(int first, int second)
    {
    	if (first > lastIndex) return false;
    	if (second > lastIndex) return false;
        T v1 =getNode(first);
        T v2 = getNode(second);
        if (v1.compareTo(v2) < 0) return true;
        return false;
    }
    
/*
 *  Type-bound array access, provided by concrete subclasses
 */
    protected abstract T getNode(int index);
    protected abstract void setNode(int index, T value);
    protected abstract void checkArraySize();
}
