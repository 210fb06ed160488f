package com.brirenex.commons.semantic.graphutil;

import com.brirenex.commons.datarator.Join;
import com.brirenex.commons.dataset.GenericDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * Used to compose and analyze path collections.  
 */
public class Graph {
	
	// Tracks the 'nodes' in insertion (ordinal) order.
	private Vector<Node> nodes = new Vector<Node>();
	
	// structures to facilitate fast lookup and retrieval for nodes
	private Set<String> nodeIdentifiers = new HashSet<String>();
	private Map<String, Node> nodeMap = new HashMap<String, Node>();

	// Tracks equality and last_weight of added edges (via edgesAllEqual())
	private boolean edges_equal = true;
	private int last_weight = -1;
	
    /**
     * Creates an empty Graph instance.
     */
	public Graph(){
	}
	
	/**
	 * Creates a Graph instance as described by a collection of Paths.
	 * @param paths
	 */
	public Graph(Vector<Path> paths){
		this();	  // invoke default constructor
		
		for( Path path : paths){
			Node n1 = new Node(path.get(0).getNodeObject());
			n1 = addNode(n1);

			// collect requested edges
			for( int i=1; i < path.size(); i++) {			
				Node n2 = new Node(path.get(i).getNodeObject());
				n2 = addNode(n2);
				
				// The edge is read from the path's own nodes. addEdge then resolves both nodes by
				// identifier, so the edge lands on this graph's nodes.
				Node originalNode1 = path.get(i);
				Node originalNode2 = path.get(i-1);
				Edge originalEdge = originalNode1.edgeTo(originalNode2);

				// The original nodes may have no edge between them. In this case, treat Edge Join as null
				Join originalJoin = null;
				// When the path's nodes share no edge, the new edge gets weight 1 and no join.
				int originalWeight = 1;
				if( originalEdge != null ){
					originalWeight = originalEdge.weight();
					originalJoin = originalEdge.join();
				}
				
				// Graph Edges are represented as bi-directional nodes (need to add
				// from either direction)
				addEdge(originalNode1, originalNode2, originalJoin, originalWeight);
				n1 = n2;
			}
		}
	}
	
    /**
     * @return the nodes of this Graph
     */
	public Vector<Node> nodes() { return nodes; }
	
    /**
     * @return the Node that corresponds to this GenericDataSet (found by the GenericDataSet's alias)
     */
	public Node getNode(GenericDataSet gds) {
		String identifier = gds.getAlias();
		return nodeMap.get(identifier);
    }

    /**
     * @return the Node that corresponds to this String identifier
     */
	public Node getNodeByIdentifier(String identifier) {
		return nodeMap.get(identifier);
    }
	
	/**
	 * Retrieves a node by identifier.  If the node is not found, then
	 * adds the node to the graph
	 * 
	 * @param n indicates a graph node to locate (by identifier) or to add to this graph
	 * @return node corresponding two the identifier
	 */
	public Node addNode(Node n) {
		// ensure that no node with this identifier is present in the graph
		Node theNode = nodeMap.get(n.getIdentifier());
		// An existing node with the same identifier wins and the argument is discarded, so callers
		// must keep the returned node.
		if( theNode != null ) return theNode;
		
		// add the node
		n.setOrdinal(nodes.size());
		nodes.add(n);
		nodeMap.put(n.getIdentifier(), n);
		theNode = n;

		return theNode;
	}

    /**
     * Adds an edge (or arc) to connect Node n1 to Node n2
     */
	public void addEdge(Node n1, Node n2, Join join, int weight) {
		
		// Add nodes, if not found
		n1 = addNode(n1);
		n2 = addNode(n2);
		
		// map the two nodes, noting that the edge is same in both direction
		n1.addEdge(n2, join, weight);
		// This one call links both directions and counts once below. A negative last_weight means
		// no edge has been added yet, so the first weight becomes the reference. For example,
		// weights 1, 1, 2 leave edges_equal false from the third call on.
		n2.addEdge(n1, join, weight);
		
		// track last and equal weights
		if( last_weight < 0 ) last_weight = weight;
		else if( edges_equal ){
			if( weight != last_weight) edges_equal = false;
		}
	}
	
    /**
     * Adds an edge (or arc) to connect two Nodes from Edge n
     * base on Edge meta data
     */
	public void addEdge(Edge e) {
		
		// get edge data
		Node n1 = e.from();
		Node n2 = e.to();
		Join j = e.join();
		int w = e.weight();
		
		// delegate to internal addEdge method
		addEdge(n1, n2, j, w);
	}
	
	
    /**
     * Identifies if this graph is fully connected (checked by isConnected_ORIGINAL)
     */
	public boolean isConnected() {
		return isConnected_ORIGINAL();
	}

	/**
	 * Identifies if this tree has cycles (checked by the dfs method)
     */
	public boolean hasCycle() {
		return hasCycle_DFS();
	}
	
	
	
	/**
	 * Identifies connectivity from the depth-first search
	 */
	public boolean isConnected_DFS() {
		DFS_result result = dfs();
		return result.getIsConnected();
	}
	
	
	public boolean hasCycle_DFS() {
		
		boolean terminateOnCycle = true;
		DFS_result result = dfs(terminateOnCycle);
		// Note: returns whether cycle exists
		return result.getCycleDetected();
	}
	
	
	/**
	 * produces a dfs from default top-node
	 */
	public DFS_result dfs(){
		boolean terminateOnCycle = false;
		return dfs(terminateOnCycle);
	}

	/**
	 * produces a dfs from default top node, may return if cycle detected.
	 */
	public DFS_result dfs(boolean terminateOnCycle) {
		// get(0) throws on an empty graph, so callers need at least one node.
		Node topNode = nodes().get(0);
		return dfs(terminateOnCycle, topNode);
	}

	/**
	 * produces a dfs from subject topNode, may return if cycle detected.
	 */
	public DFS_result dfs(boolean terminateOnCycle, Node topNode) {
		
		// Set up result
		DFS_result result = new DFS_result(nodes());
		if( topNode == null ) return result;
		
		// kick off the search by visiting first node
		Node n = topNode;
		Node nCopy = result.addConnectedNode(null, n, null /*no edge*/);
		result.touch(n.ordinal());
		result.incrementIslandCount();
		
		// if there is only one node in the graph, we're done
		if( nodes().size() == 1 ){
			// A lone node has no edges to follow, so touching it completes the result.
			result.touch(topNode.ordinal());
			return result;
		}

		// until all nodes are touched do this:
		while( result.moreUntouched() ){
			dfs_recurse(null, n, nCopy, result, terminateOnCycle);
			// This stops only when asked to stop on a cycle; otherwise the search goes on into
			// nodes not yet reached.
			if( terminateOnCycle && result.getCycleDetected() ) return result;
			if( result.moreUntouched() ){
				// get and touch next node
				n = result.nextUntouched();
				if( n == null ) throw new IllegalArgumentException("unexpected NULL 'next untouched node' in DepthFirstSearch.");
				
				// The lowest-ordinal untouched node starts the next pass. It is touched here
				// because the recursion touches only the nodes it reaches.
				result.touch(n.ordinal());
				result.incrementIslandCount();
				nCopy = result.addConnectedNode(null, n, null /*no edge*/);
			}
		}
		
		return result;
	}

	/**
	 * Recursively adds edges of the dfs to the spanning tree
	 * @param nParent
	 * @param n
	 * @param nCopy
	 * @param r
	 * @param terminateOnCycle
	 */
	private void dfs_recurse(Node nParent, Node n, Node nCopy, DFS_result r, boolean terminateOnCycle){
		ArrayList<Edge> edges = n.edges();
		
		// if terminal node, stop searching
		if( edges == null || edges.size() <= 0 ) return;

		// examine all connections
		for(Edge e : edges){
			// The edge back to the node just left is not a cycle in an undirected graph.
			Node child = e.to();
			
			// skip over parent node (where we just came from), if necessary
			if( nParent != null && child.equals(nParent) ) continue;
			
			// detect visiting node again, a definitive case for cycle detection
			int ordinal = child.ordinal();
			// Reaching an already touched node that is not the parent means a second path to it,
			// so a cycle is recorded and the search does not descend through it.
			if( r.isTouched(ordinal) ){
				r.setCycleDetected(true);
				if( terminateOnCycle ) return;
				continue;
			}
			
			// recurse on child node
			r.touch(ordinal);
			Node childCopy = Node.getEdgelessNodeCopy(child);
			// The copy's weight is read from the edge and not from the join, so edges without a
			// join are followed too.
			nCopy.addEdge(childCopy, e.join(), e.weight());
			r.addConnectedNode(nCopy, childCopy, e.join());
			dfs_recurse(n, child, childCopy, r, terminateOnCycle);
			
			// possibly return and terminate early
			if( terminateOnCycle && r.getCycleDetected() ) return;
		}
	}


	/**
	 * Stack-based connectivity check (used by isConnected)
	 */
	public boolean isConnected_ORIGINAL() {
		// A node is marked when popped, so it may sit on the stack more than once; marking it
		// again changes nothing. Edges are stored in both directions, so this is reachability from
		// node 0 over undirected links.
		boolean[] touched = new boolean[nodes().size()];
		Stack<Node> nodesToVisit = new Stack<Node>();
		
		// 1. boolean array 'touched' is defined with initial value false for each node
		// 2. push the starting node (here 0)
		nodesToVisit.add(nodes().get(0));
		// 3. while the stack remains non-empty, do the following:
		while( !nodesToVisit.isEmpty() ){
			// 3a. pop the node, and set 'touched' to true for this node
		    Node n = nodesToVisit.pop();
			touched[n.ordinal()] = true;
		    // 3b. push all nodes that are adjacent to the current node.  However check each to see
			//     if it's been 'touched'.  If touched, don't push back.
			for(Edge edge : n.edges()){
				Node child = edge.to();
				if( !touched[child.ordinal()] ){ 
				    nodesToVisit.push(child);
				}
			}

		}

		// 4. in the end, check whether there is any node which is not 'touched' i.e. do
		// the following:
		for(boolean b : touched){
			if( !b ) return false;  // if any node is not touched, not connected 
		}
		        
		return true;  // all nodes are touched, so we are connected
	}

	
	/**
	 * Simplest implementation of cycle detection for trees (not used by hasCycle)
	 */
	public boolean hasCycle_ORIGINAL() {
		// initialize
		Node parent[] = new Node[nodes.size()];
		boolean touched[] = new boolean[nodes.size()];

		// 1. boolean array 'touched' is defined with initial value false for each node
		//    already done. See above
		
		// 2. push the starting node (here 0)
		Stack<Node> nodesToVisit = new Stack<Node>();
		nodesToVisit.add(nodes().get(0));
		// 3. while the stack remains non-empty, do the following:
		while( !nodesToVisit.isEmpty() ){
			// 3a. pop the node and examine its neighbours
		    Node n = nodesToVisit.pop();
			for(Edge edge : n.edges()){
				Node other = edge.to();
				// 3b. skip the edge back to the parent
				if( other != parent[ n.ordinal()]) {
					// 3c. if we detact the same node twice, we have a cycle
					if( touched[other.ordinal()] == true ) return true;
					// 3d. not yet touched, we add to the picture
					touched[other.ordinal()] = true;
					parent[other.ordinal()] = n;
					nodesToVisit.push(other);
				}
			}

		}

		return false;
	}

	/**
	 * Find the least weighted node in this Graph, giving the inputGraph as 
	 * a resolver to the ordinal order
	 * of equally weighted nodes in this Graph
	 *
	 * @param oGraph indicates the original graph used to resolve the order of equally weighted nodes
	 * @return the least weighted (lightest node) in the Graph
	 */
	public Node findTopNode(Graph oGraph) {
		
		Node topNode = null;
		int leastEdge = Integer.MAX_VALUE;
		
		for( Node node : nodes() ){
			// The first node always passes this test, so topNode is set before any tie is
			// compared. An empty graph returns null.
			if( node.edges().size() < leastEdge){
				topNode = node;
				leastEdge = node.edges().size();
			} else if( node.edges().size() == leastEdge){
				// find node with lowest input ordinal position
				
				Node gNode = oGraph.getNode(node.getNodeObject());
				Node gTopNode = oGraph.getNode(topNode.getNodeObject());
				// Ties go to the node added earlier to oGraph. Every node object here must be
				// found in oGraph by alias, or the ordinal lookup fails.
				if( gNode.ordinal() < gTopNode.ordinal() ) topNode = node;
			}
		}
		return topNode;
	}
	

	/**
	 * reports true if all edge weights added to this graph are equal
	 * (tracked while edges are added)
	 */
	public boolean edgesAllEqual(){
		return edges_equal;
	}
	

	// search all nodes (and their nodeObjects) for the
	// one with the given value GenericDataSet.equals()
	public Node findNode(GenericDataSet gds){
		for(Node n : nodes){
			// This matches by the node object's equals and scans every node, unlike getNode, which
			// looks up by alias. It returns null when nothing matches.
			if( ((Object) n.getNodeObject()).equals(gds) ) return n;
		}
		return null;
	}


	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("Graph:\n");
		sb.append("   Nodes:\n");
		for( Node node : nodes ){
			sb.append("      "+node.getIdentifier()+"\n");
			sb.append("         Edges:\n");
			for( Edge edge : node.edges() ){
				sb.append("            "+edge.toString()+"\n");
			}
		}
		return sb.toString();
	}

	/**
	 * DFS Result, models results of the dfs operation (used by the dfs member to return multiple facets of result)
	 */
	public static class DFS_result {
		
		final Vector<Node> nodes;
		
		Node spanningTree;
		List<Join> spanningTreeJoins;
		boolean hasSpanningTreeRoot;
		final int numNodes;
		int islandCount = 0;
		int touchCount = 0;
		boolean[] touched;
		boolean isConnected = false;
		boolean cycleDetected = false;
		
		/**
		 * Tracks the result of a Depth first search (dfs optionally used by hasCycle and isConnected)
		 */
		public DFS_result(Vector<Node> nodes) {
			this.nodes = nodes;
			this.numNodes = nodes.size();
			touched = new boolean[numNodes];
			spanningTreeJoins = new ArrayList<Join>();
		}
		
		public void touch(int nodeNumber){
			// touchCount grows once per node, however often the node is touched, and moreUntouched
			// relies on that.
			if( !touched[nodeNumber] ){
				touched[nodeNumber] = true;
				touchCount++;
			}
		}
		public boolean isTouched(int nodeNumber){ return touched[nodeNumber]; }
		public void setTouchedArray(boolean[] bA){ touched = bA; }
		public boolean[] getTouchedArray(){ return touched; }
		public void incrementIslandCount(){
			this.islandCount++;
		}
		public boolean moreUntouched(){ return (touchCount < numNodes); }
		
		public Node nextUntouched() {
			int nextNodeIndex = -1;
			for(int i=0 ; i < numNodes; i++){
				if( !isTouched(i) ) {
					nextNodeIndex = i;
					break;
				}
			}
			// Null means every node is touched.
			if( nextNodeIndex < 0) return null;
			return nodes.get(nextNodeIndex);
		}
		
		public void setIsConnected(boolean b){ isConnected = b; }
		/**
		 * The result is read from islandCount, not from the isConnected field.
		 */
		public boolean getIsConnected(){ return (islandCount <= 1 ); }
		public void setCycleDetected(boolean b){ cycleDetected = b; }
		public boolean getCycleDetected(){ return cycleDetected; }
		
		public Node addConnectedNode(Node from, Node to, Join join) {
			// Fresh edgeless copies keep the spanning tree apart from the graph, so it holds only
			// the edges the search followed.
			Node toNodeCopy = Node.getEdgelessNodeCopy(to); // note that effectively 'insert join table here' to ensure distinct nodes in the dfs
			// The first call with no parent sets the root; later calls with no parent add nothing.
			if( from != null ) {
				from.addEdge(toNodeCopy, join, join != null ? join.getWeight() : from.edgeTo(to).weight());
				spanningTreeJoins.add(join);
			}
			else if( !hasSpanningTreeRoot ) {
				spanningTree = toNodeCopy;
				hasSpanningTreeRoot = true;
			}
			return toNodeCopy;
		}
		
		public Node getSpanningTree(){
			return spanningTree;
		}

		public List<Join> getSpanningTreeJoins(){
			return spanningTreeJoins;
		}
	}
	
	private static void p(String s){ System.err.println(s); }

}
