/*
 * Holds a graph of named nodes whose edges are stored on their left node, and explores it by depth
 * first search. Nodes are kept both in a list and in an id map, and each node's ordinal is its
 * list index, which DFS_result uses to index its touched array. Edges usually go in as a pair, one
 * per direction, through addNewEdgeAndNodesMaybe or the tentative edge methods, which keep
 * references so the same pair can be removed right after. The search copies each node and edge it
 * reaches into a separate tree and records islands, total weight and whether it met a cycle.
 */
package com.brirenex.commons.semantic.graph2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Graph2 {

    protected final Log m_logger = LogFactory.getLog(Graph2.class);

    List<Node2> nodes = new ArrayList<Node2>();
    Map<String, Node2> nodeMap = new HashMap<String, Node2>();

    // some variables to hold temp references - used to add and remove the same edge back to back.
    Edge2 tentativeEdge;
    Edge2 tentativeOppositeEdge;
    Node2 tentativeFromNode;
    Node2 tentativeToNode;

    public Node2 getNode(String key) {
        return nodeMap.get(key);
    }

    public List<Node2> getNodeList() { return nodes; }

    public Node2 addNewNode(Node2 n) {
        // An alias that is already used is rejected, so the list and the map never disagree.
        if (nodeMap.containsKey(n.getTableAliasId())) throw new IllegalArgumentException("attempt to add the same node twice: " + n);

        // The ordinal equals the list index, so the third node added gets 2.
        n.setOrdinal(nodes.size());

        nodes.add(n);
        nodeMap.put(n.getTableAliasId(), n);
        return n;
    }

    /**
     * Both end nodes must already exist. The edge is stored only on the left node, so it is
     * one-way until its reverse is added too.
     */
    public void addNewEdge(Edge2 e) {
        String from = e.getLeftId();
        Node2 fromNode = nodeMap.get(from);
        if (fromNode==null) throw new IllegalArgumentException("cannot add Edge2 " + e + ", Tail Node2 '" + from + "' not in graph.");
        String to = e.getRightId();
        Node2 toNode = nodeMap.get(to);
        if (toNode==null) throw new IllegalArgumentException("cannot add Edge2 " + e + ", Head Node2 '" + to + "' not in graph.");
        fromNode.addEdge(e);
    }

    /**
     * Creates any missing end node from the edge's ids, then adds each direction not yet present.
     * Returns true if any node or edge was added. A direction that is already present keeps its
     * existing edge, even if the new one has a different weight.
     */
    public boolean addNewEdgeAndNodesMaybe(Edge2 e) {
        boolean retVal = false;
        String from = e.getLeftId();
        Node2 fromNode = nodeMap.get(from);
        if (fromNode==null) {
            fromNode = new Node2(from);
            addNewNode(fromNode);
            retVal = true;
        }
        String to = e.getRightId();
        Node2 toNode = nodeMap.get(to);
        if (toNode==null) {
            toNode = new Node2(to);
            addNewNode(toNode);
            retVal = true;
        }

        if (!containsEdge(from, to)) {
            addNewEdge(e);
            retVal = true;
        }

        if (!containsEdge(to, from)) {
            addNewEdge(e.reverse());
            retVal = true;
        }

        return retVal;

    }

    public boolean containsEdge(String from, String to) {
        Node2 nLookup = nodeMap.get(from);
        if (nLookup == null) return false;
        return nLookup.containsEdgeTo(to);
    }

    /**
     * Only one tentative pair is remembered, so a second call before removeTentativeEdge replaces
     * the references. Nodes created here stay in the graph after the edges are removed.
     */
    public void addTentativeEdge(Edge2 e, Node2 fromNode, Node2 toNode) {
        tentativeEdge = e.clone();
        tentativeOppositeEdge = e.reverse();
        tentativeFromNode = nodeMap.get(fromNode.getTableAliasId());
        if (tentativeFromNode==null) {
            tentativeFromNode = new Node2(fromNode.getTableAliasId());
            addNewNode(tentativeFromNode);
        }
        tentativeToNode = nodeMap.get(toNode.getTableAliasId());
        if (tentativeToNode==null) {
            tentativeToNode = new Node2(toNode.getTableAliasId());
            addNewNode(tentativeToNode);
        }
        tentativeFromNode.addEdge(tentativeEdge);
        tentativeToNode.addEdge(tentativeOppositeEdge);
    }

    /**
     * Must follow addTentativeEdge. The node references are kept, and only the edge references are
     * cleared.
     */
    public void removeTentativeEdge() {
        tentativeFromNode.removeEdge(tentativeEdge);
        tentativeToNode.removeEdge(tentativeOppositeEdge);
        tentativeEdge = null;
        tentativeOppositeEdge = null;
    }

    /**
      * Runs a depth first search starting at the first node of the graph.
      *
      * @return list of Edge2 traversed by the depth first search
      */
    public List<Edge2> getOutboundEdges() {
        // The graph must hold at least one node, otherwise the list lookup throws
        // IndexOutOfBoundsException.
        Node2 topNode = nodes.get(0);
        return dfs(topNode).getOutboundEdges();
    }

    public DFS_result dfs(Node2 topNode) {
        return dfs(topNode, false);
    }

    public DFS_result dfs(Node2 topNode, boolean terminateOnCycle) {
        return dfs(terminateOnCycle, topNode);
    }

    /**
     * Loops once per island. Each pass touches its start node, counts an island and recurses, then
     * restarts from the untouched node with the lowest ordinal, until every node is touched. With
     * terminateOnCycle, the first cycle ends the search.
     */
    public DFS_result dfs(boolean terminateOnCycle, Node2 topNode) {

        DFS_result result = new DFS_result(nodes);

        // A null start returns an empty result with no islands.
        if (topNode==null) return result;

        Node2 n = topNode;
        String topNodeId = topNode.getTableAliasId();
        Node2 nCopy = new Node2(n.getTableAliasId());

        result.addConnectedNode(nCopy, null);

        // A single node has no edges to walk, so it is recorded and counted as one island
        // directly.
        if (nodes.size()==1) { // only one node in graph
            result.touch(topNode.getOrdinal());
            result.putDFSNode(topNodeId, nCopy);
            result.incrementIslandCount();
            return result; // no edges
        }

        while (result.moreUntouched()) {
            result.touch(n.getOrdinal());
            result.incrementIslandCount();
            dfs_recurse(null, n, nCopy, result, terminateOnCycle);
            if (terminateOnCycle && result.getCycleDetected()) return result;
            if (result.moreUntouched()) {
                n = result.nextUntouched();
                if (n==null) throw new IllegalArgumentException("unexpected NULL 'next untouched node' in DepthFirstSearch.");
                nCopy = new Node2(n.getTableAliasId());
            }
        }

        return result;

    }

    /**
     * Copies each edge it reaches onto nCopy and into the result, then recurses into the child.
     * nParent is the node the walk arrived from.
     */
    private void dfs_recurse(Node2 nParent, Node2 n, Node2 nCopy, DFS_result r, boolean terminateOnCycle) {

        List<Edge2> edges = n.getEdges();

        if (edges==null || edges.size()==0) return;

        Node2 grandParent = nParent;
        Node2 parent = n;
        int parentOrdinal = parent.getOrdinal();

        for (Edge2 e: edges) {

            boolean detectedCycle = false;

            String childId = e.getRightId();

            Node2 child = getNode(childId);

            // Skipping the edge back to the node just left keeps each two-way pair from counting
            // as a cycle.
            if (grandParent != null && child.equals(grandParent)) continue; // this is just walking back down edge

            int childOrdinal = child.getOrdinal();

            // The parent is always touched by this point, so the test turns on the child. For a
            // triangle a-b-c started at a: a goes to b, b skips its edge back to a, b goes to c,
            // then c's edge to a finds a touched and flags a cycle.
            if (r.isTouched(childOrdinal) && r.isTouched(parentOrdinal)) {
                detectedCycle = true;
                r.setCycleDetected(true);
                if (terminateOnCycle) return;
            }

            Node2 childCopy = new Node2(childId);

            r.touch(childOrdinal);

            r.putDFSNode(childId, childCopy);

            Edge2 edgeCopy = e.clone();

            nCopy.addEdge(edgeCopy);

            r.addConnectedNode(childCopy, edgeCopy);

            // On a cycle the edge is still copied into the tree and the result, but the walk does
            // not enter the child again.
            if (detectedCycle) continue;

            dfs_recurse(parent, child, childCopy, r, terminateOnCycle);

            if (terminateOnCycle && r.getCycleDetected()) return;

        }

    }

    public boolean containsNode(String nodeName) {
        return nodeMap.containsKey(nodeName);
    }

    /**
     * Collects what a search reaches: touched flags by ordinal, a count of touched nodes, islands,
     * outbound edges in visit order, their total weight and copies of reached nodes by id. The
     * touched array is sized when the result is made, so it covers only nodes already in the graph
     * at that time.
     */
    public class DFS_result {

        final List<Node2> nodes;

        Set<Edge2> outboundEdges = new LinkedHashSet<Edge2>();

        boolean hasSpanningTreeRoot;

        final int numNodes;

        int islandCount = 0;

        int touchCount = 0;

        boolean[] touched;

        boolean cycleDetected = false;

        int totalWeight;

        Map<String, Node2> dfsNodeMap = new HashMap<String, Node2>();

        public DFS_result(List<Node2> nodes) {
            this.nodes = nodes;
            numNodes = nodes.size();
            touched = new boolean[numNodes];
        }

        /**
         * Each node is counted once, so moreUntouched can compare the count with the node total.
         */
        public void touch(int nodeNumber) {
            if (!touched[nodeNumber]) {
                touched[nodeNumber] = true;
                touchCount++;
            }
        }

        public boolean isTouched(int nodeNumber) {
            return touched[nodeNumber];
        }

        public void incrementIslandCount() {
            islandCount++;
        }

        public boolean moreUntouched() {
            return touchCount < numNodes;
        }

        /**
         * Returns the untouched node with the lowest ordinal, or null when all are touched.
         */
        public Node2 nextUntouched() {
            int nextNodeIndex = -1;
            for (int i=0; i < numNodes; i++) {
                if (isTouched(i)) continue;
                nextNodeIndex = i;
                break;
            }
            if (nextNodeIndex < 0) return null; // all touched, nothing extra to add
            return nodes.get(nextNodeIndex);
        }

        public List<Edge2> getOutboundEdges() {
            return new ArrayList<>(outboundEdges);
        }

        public void setCycleDetected(boolean b) {
            cycleDetected = b;
        }

        public boolean getCycleDetected() {
            return cycleDetected;
        }

        /**
         * The set keeps insertion order. Because EdgeImpl equality ignores direction, an edge
         * equal to one already held is not added again.
         */
        public boolean addOutboundEdge(Edge2 e) {
            return outboundEdges.add(e);
        }

        /**
         * A null edge marks the root and is allowed only once. Any other edge is recorded and its
         * weight is added to the total, whether or not the set already held an equal edge.
         */
        public Node2 addConnectedNode(Node2 toCopy, Edge2 edgeCopy) {

            if (edgeCopy==null) { // must be initial call when setting tree root node
                if (hasSpanningTreeRoot) throw new IllegalArgumentException("unexpected NULL edge input.  Can only have a null edge when setting a dfs root node");
                hasSpanningTreeRoot = true;
            } else {
                addOutboundEdge(edgeCopy);
                totalWeight += edgeCopy.getWeight();
            }


            return toCopy;
        }

        private void putDFSNode(String id, Node2 node) {
            dfsNodeMap.put(id, node);
        }

    }

}
