package com.brirenex.commons.semantic.graphutil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Vector;

/**
 * Finds a small set of paths that connects all input nodes of a join graph: the first path holds
 * the first input node, and each later path is a shortest path (by edge weight) from a node
 * already reached to the nearest input node not reached yet.
 */
public class GraphOperations {

	/**
	 * @param graph the join graph
	 * @param inputNodes the nodes that must be connected
	 * @param correctMinimumJoin when true, the path for the next input node starts at any node
	 *        already reached; otherwise only at the input nodes already reached
	 * @return the paths; empty when there are no input nodes. An input node that cannot be
	 *         reached gets no path.
	 */
	public Vector<Path> minPaths(Graph graph, List<Node> inputNodes, boolean correctMinimumJoin) {
		Vector<Path> result = new Vector<Path>();
		if (inputNodes == null || inputNodes.isEmpty()) {
			return result;
		}
		List<Node> reached = new ArrayList<Node>();
		List<Node> sources = new ArrayList<Node>();
		Node first = graphNode(graph, inputNodes.get(0));
		reached.add(first);
		sources.add(first);
		result.add(new Path(first));
		List<Node> pending = new ArrayList<Node>();
		for (Node n : inputNodes) {
			Node gn = graphNode(graph, n);
			if (!reached.contains(gn) && !pending.contains(gn)) {
				pending.add(gn);
			}
		}
		while (!pending.isEmpty()) {
			Path best = null;
			for (Node target : pending) {
				Path p = shortestPath(sources, target);
				if (p != null && (best == null || p.weight() < best.weight())) {
					best = p;
				}
			}
			if (best == null) {
				break;
			}
			result.add(best);
			for (Node n : best.nodes()) {
				if (!reached.contains(n)) {
					reached.add(n);
				}
				if (correctMinimumJoin && !sources.contains(n)) {
					sources.add(n);
				}
			}
			Node target = best.lastNode();
			if (!sources.contains(target)) {
				sources.add(target);
			}
			pending.removeAll(reached);
		}
		return result;
	}

	private Node graphNode(Graph graph, Node n) {
		Node gn = graph.getNodeByIdentifier(n.getIdentifier());
		return gn == null ? n : gn;
	}

	/**
	 * Dijkstra from all sources at once; returns the path from the nearest source to the target.
	 */
	private Path shortestPath(List<Node> sources, Node target) {
		final Map<Node, Integer> dist = new HashMap<Node, Integer>();
		Map<Node, Node> prev = new HashMap<Node, Node>();
		PriorityQueue<Node> queue = new PriorityQueue<Node>((a, b) -> Integer.compare(dist.get(a), dist.get(b)));
		for (Node s : sources) {
			dist.put(s, 0);
			queue.add(s);
		}
		while (!queue.isEmpty()) {
			Node n = queue.poll();
			if (n == target) {
				break;
			}
			for (Edge e : n.edges()) {
				Node m = e.to();
				int d = dist.get(n) + e.weight();
				Integer old = dist.get(m);
				if (old == null || d < old) {
					queue.remove(m);
					dist.put(m, d);
					prev.put(m, n);
					queue.add(m);
				}
			}
		}
		if (!dist.containsKey(target)) {
			return null;
		}
		List<Node> chain = new ArrayList<Node>();
		for (Node n = target; n != null; n = prev.get(n)) {
			chain.add(0, n);
		}
		Path path = new Path(chain.get(0));
		for (int i = 1; i < chain.size(); i++) {
			path.addNode(chain.get(i), 0);
		}
		return path;
	}
}
