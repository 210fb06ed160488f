package com.brirenex.commons.semantic.graphutil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Path represents a collection of 'connected' (Nodes / Ordered Edges).
 *
 * Note:  Because the Edges that connect Nodes also define the path
 *          direction, Paths are directed according to the order of Edges..
 *
 * A Path always starts with at least one Node, and each added Node must be
 *   connected to the previous one by an Edge.
 */

public class Path implements Comparable<Path>  {

	private Vector<Node> nodes;
	private List<Edge> edges;
	private int weight;
	private int ordinal;   // to record the order in a list

	//  Because Path has NO default constructor,
	//    Setting up one initial Node (to build-out from) is required.
	//  A Path that contains just one Node is valid.
	public Path(Node n) {
		// The Path always holds at least one Node, so lastNode() and addNode() always have an end
		// Node and never hit an empty Vector.
		nodes = new Vector<Node>();
		nodes.add(n);
		edges = new ArrayList<Edge>();
		weight = 0;
		// An ordinal of -1 marks a Path not yet placed in a list.
		ordinal = -1;
	} // end of ctor (Node)

	//  Copy Ctor:
	public Path(Path p) {

		nodes = new Vector<Node>();
		for (Node n : p.nodes()) {
			nodes.add(n);
		}

		edges = new ArrayList<Edge>();
		// To repopulate, must loop through pairs of Nodes.
		Node prevNode = null;
		// Edges are looked up again from each consecutive Node pair rather than copied from p, and
		// the ordinal is not copied, so it keeps the int default of 0.
		for (Node n : p.nodes()) {
			if (prevNode != null) {
				Edge e = prevNode.edgeTo(n);
				edges.add(e);
			}
			prevNode = n;
		} // end for p.nodes()

		// Copy the complete/calculated weight;
		weight = p.weight();
	} // end Path Copy Ctor


	/**
	 * This returns the live Vector, so a change made through it does not update the edges or the
	 * weight.
	 */
	public Vector<Node> nodes() {
		return nodes;
	}

	public List<Edge> edges() {
		return edges;
	}

	public int weight() {
		return weight;
	}

	public int ordinal() {
		return ordinal;
	}

	public void setOrdinal(int _ordinal) {
		ordinal = _ordinal;
	}

	/**
	 * Append a Node to the Path, ensuring connectivity with the Path.
	 * Accumulate the new weight (via sum of edge weights).
	 * 
	 * Note:  The weight of the Edge (between the Path /end_Node and
	 *          incoming /m_Node) is added to the Path weight; the given
	 *          'seed' weight is only used when there is no end Node.
	 */
	public void addNode(Node m, int weight0) {
		Node n = nodes.lastElement();
		int w = weight0;
		if (n != null) {
			Edge e = n.edgeTo(m);
			if (e == null) {
				throw new RuntimeException("FATAL ERROR !  we were asked to add a Node='" + m +
						"' to Path='" + toString() + ", but there is no edge from Node='" +
						n + "'.  Without an Edge there can be NO Path !");
			}
			edges.add(e);
			int ew = e.weight();
			// Both branches leave w equal to the Edge weight, so weight0 counts only when the end
			// Node is null.
			if (weight0 != ew) {
				w = e.weight();
			}
		}
		nodes.add(m);
		weight += w;
	} // end of add node


	public Node lastNode() {
		return nodes.lastElement();
	}

	public Node get(int i) {
		return nodes.get(i);
	}

	public int size() {
		return nodes.size();
	}

	public boolean contains(Node n) {
		return nodes.contains(n);
	}

	@Override
	public boolean equals(Object o) {
		boolean eq = true;

		// Check if o is an instance of Path or not
		if (!(o instanceof Path)) {
			return false;
		} else {
			Path p = (Path) o;
			if (nodes.size() != p.nodes().size()) {
				return false;
			}
			if (weight != p.weight()) {
				return false;
			}
			for (int i = 0; i < nodes.size(); i++) {
				if (!nodes.get(i).equals(p.get(i))) {
					return false;
				}
			}
		}
		return eq;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Path: ");
		int nodesSize = nodes.size();
		int nodeCount = 0;
		for (Node n : nodes) {
			sb.append(n.toString());
			if (++nodeCount < nodesSize) {
				sb.append(" --> ");
			}
		}
		sb.append("  (" + weight + "),  ");
		return sb.toString();
	} // end toString

	public String toStringWithoutWeight() {
		StringBuilder sb = new StringBuilder();
		sb.append("Path:");
		for (Node n : nodes) {
			sb.append(" " + n.toString());
		}
		return sb.toString();
	} // end toStringWithoutWeight


	@Override
	public int compareTo(Path o) {
		// This orders Paths by ascending total weight, so two Paths of equal weight compare as 0
		// even when equals() is false.
		return weight - o.weight();
	} // end compareTo


	public static String printPathVector(Vector<Path> v) {
		// A null or empty Vector gives an empty string.
		if ((v != null) && (v.size() > 0)) {
			int count = 0;
			StringBuilder sb = new StringBuilder();
			sb.append("[Path]={\n ");
			for (Path p : v) {
				sb.append("#" + count++);
				sb.append(p.toString());
				sb.append("\n");
			}// end for p
			sb.append(" }\n ");
			return sb.toString();
		} else {
			return "";
		}// end if v != null, size() > 0.
	} // end print Vector<Path>

	public static String printVectorVectorPath(Vector<Vector<Path>> vv) {
		if ((vv != null) && (vv.size() > 0)) {
			int count = 0;
			StringBuilder sb = new StringBuilder();
			sb.append("[Vector[Vector]]={\n");
			for (Vector<Path> vp : vv) {
				sb.append("Vector#" + count++ + "=");
				String vps = printPathVector(vp);
				sb.append(vps).append("},\n {");
			}// end for vp
			sb.append("}\n");
			return sb.toString();
		} else {
			return "";
		}// end if vv != null, size() > 0.
	} // end print Vector-Vector

} // end Path class
