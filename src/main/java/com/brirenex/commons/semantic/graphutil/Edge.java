/*
 * Holds a weighted link from one Node to another, with an optional Join. Equality compares weight
 * and both endpoints but ignores the join, while ordering uses only the endpoints' ordinals.
 */
package com.brirenex.commons.semantic.graphutil;

import com.brirenex.commons.datarator.Join;

public class Edge implements Comparable<Edge>{
	private Node from;
	private Node to;
	private Join join;
	private int weight;

	
	public Edge(Node from, Node to, Join join, int weight) {
		this.from = from;
		this.to = to;
		this.join = join;
		this.weight = weight;
	}
	public Node from() { return from; }
	public Node to() { return to; }
	/**
	 * A null join is allowed and marks an edge that carries no join.
	 */
	public boolean hasJoin() { return join != null; }
	public Join join() { return join; }
	public int weight() { return weight; }
	
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Edge)) return false;
		Edge other = (Edge)o;
		return ( (this.weight == other.weight()) && (this.from.equals(other.from())) && (this.to.equals(other.to())) );
	}
	
	public String toString() { return "Edge from " + from.toString() + " to " + to.toString() + " ("+weight+")"; }
	/**
	 * Example: both from-ordinals are 2 and the to-ordinals are 5 and 3, so the result is 2 and
	 * the other edge sorts first.
	 */
	public int compareTo(Edge other) { 
		// sort edges first by from-node 'ordinal'.  If these are the same return
		// which ever has the lower to node 'ordinal'
		if( from.ordinal() == other.from().ordinal() ) return to.ordinal() - other.to().ordinal();
		else return from.ordinal() - other.from().ordinal();
	}
}
