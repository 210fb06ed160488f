/*
 * Stores Node2 values for the array-backed minimum heap, with slot 0 unused so the array holds
 * size+1 entries. Each write through setNode also records the slot on the node, and checkArraySize
 * grows the array before insert writes at lastIndex+1.
 */
package com.brirenex.commons.semantic.graph2;

public class NodeMinArrayHeap extends MinArrayHeap<Node2> {

	private Node2[] heap;
	
	public NodeMinArrayHeap(int size) {
		arraySize = size+1;
		heap = new Node2[arraySize];
	}
	
	@Override
	public Node2 getNode(int index) { return heap[index]; }

	@Override
	public void setNode(int index, Node2 value) {
		heap[index] = value;
		// Keeps each node's heap position current through every exchange, so callers can pass it
		// to repositionNode.
		value.setHeapArrayPosition(index);
	}

	@Override
	public void checkArraySize() {
		// Room remains while slot lastIndex+1 exists; e.g. arraySize 11 grows to 12 once lastIndex
		// reaches 10.
		if (lastIndex+1 < arraySize) return;
		 // otherwise expand array:  by 1/10 and at minimum 1 element
		int newSize = arraySize + Math.max(arraySize/10, 1);
		if (newSize < 0) {
			throw new RuntimeException("ERROR:  integer overflow, could not expand heap array to new size "+
			      arraySize + " + " + (arraySize/10));
		}
	    Node2[] newHeap = new Node2[newSize];
	    System.arraycopy(heap, 0, newHeap, 0, arraySize );
	    heap = newHeap;
	    arraySize = newSize;
	}
	
	public String printHeap() {
		StringBuilder sb = new StringBuilder("Node2 Heap Elements: [ \n");
		for (int i=1; i <=lastIndex; i++) {
			sb.append("["+Integer.toString(i)+"]:");
			Node2 n = heap[i];
			Edge2 tentativeEdge = n.getDjikstraTentativeEdge();
			// Nodes without a tentative edge print only their index label.
			if ( tentativeEdge != null) {
				sb.append(tentativeEdge.getLeftId()+"--"+tentativeEdge.getRightId()+":"+
				   n.getDjikstraTentativeValue()+"\n");
			}
		}
		sb.append(" ]");
		return sb.toString();
	}
}
