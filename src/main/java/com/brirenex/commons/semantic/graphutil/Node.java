/*
 * Wraps a GenericDataSet as a graph vertex with its outgoing edges and an ordinal that can be
 * assigned once. Identity comes from the data set's alias: equals matches nodes by alias, while
 * compareTo orders them by ordinal, so ordinals should be assigned before nodes are sorted.
 * addEdge re-sorts the edge list after each insertion, and edgeTo scans that list for the first
 * edge whose target equals the given node.
 */
package com.brirenex.commons.semantic.graphutil;

import com.brirenex.commons.datarator.Join;
import com.brirenex.commons.dataset.GenericDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Node implements Comparable<Node> {

	private final GenericDataSet nodeObject;
	private ArrayList<Edge> edges;
	private int ordinal;
	private boolean ordinalIsSet = false;

	public Node(GenericDataSet object) {
		this.nodeObject = object;
		this.edges = new ArrayList<>();
		// -1 marks an unassigned ordinal, but the ordinalIsSet flag, not this value, is what
		// blocks reassignment.
		this.ordinal = -1;
	}

	/**
	 * @return the wrapped data set
	 */
	public GenericDataSet getNodeObject() {
		return nodeObject;
	}

	/**
	 * @return the edges
	 */
	public ArrayList<Edge> edges() {
		return edges;
	}

	public int ordinal() {
		return this.ordinal;
	}

	public void setOrdinal(int num) {
		// The ordinal may be set only once; any second call throws, even with the same value.
		if (ordinalIsSet) {
			throw new RuntimeException("FATAL ERROR:  attempt to reset the ordinal of node: " + this.toString() +
					",  current ordinal value='" + this.ordinal + ".  Attempt to reset to new value='" + num + "'  REJECTED.");
		}
		ordinal = num;
		ordinalIsSet=true;
	}

	public boolean addEdge(Node toNode, Join join, int weight) {
		Edge toAdd = new Edge(this, toNode, join, weight);
		// Duplicates are judged by Edge.equals; a rejected edge leaves the list unchanged and
		// returns false.
		if (!edges.contains(toAdd)) {
			edges.add(toAdd);
			Collections.sort(edges);
			return true;
		}
		return false;
	}

	public Edge edgeTo(Node n) {
		for (Edge edge : edges) {
			if (edge.to().equals(n)) {
				return edge;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof com.brirenex.commons.semantic.graphutil.Node)) {
			return false;
		}
		Node otherNode = (Node) o;
		GenericDataSet otherNodeObject = ((Node) o).getNodeObject();
		if (otherNodeObject == null) {
			return false;
		}
		String otherIdentifier = otherNode.getIdentifier();
		// A null alias on either side makes the nodes unequal, even when a node is compared with
		// itself.
		if (otherIdentifier == null) {
			return false;
		}

		String identifier = getIdentifier();
		if (identifier == null) {
			return false;
		}

		if (otherIdentifier.equals(identifier)) {
			return true;
		}
		return false;
	}

	public String getIdentifier() {
		if (nodeObject == null) {
			return null;
		}
		return nodeObject.getAlias();
	}

	@Override
	public String toString() {
		return nodeObject.toString();
	}

	@Override
	public int compareTo(Node n) {
		// The lower ordinal sorts first; two nodes still at -1 compare as equal.
		return this.ordinal()-n.ordinal();
	}
	
	public static String printListOfNode(List<Node> l) {
		if (l == null || l.size() <= 0) 
			return "Null or Empty List<Node>";
		
		StringBuilder sb = new StringBuilder("List<Node>: ");
		
		for (Node n : l) {
			// Every entry is followed by ", ", so two nodes A and B give "List<Node>: [A], [B], ".
			sb.append("[" + n.toString() + "], ");
		}
		
		return sb.toString();
	}
	
	

    public static Node getEdgelessNodeCopy(Node n) {
    	// The copy shares the same data set but starts with no edges and an unset ordinal.
    	return new Node(n.getNodeObject());
    }

    
}
