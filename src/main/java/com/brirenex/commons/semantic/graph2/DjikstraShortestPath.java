package com.brirenex.commons.semantic.graph2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Use Djikstra's algorithm to find the Shortest Path Tree
 * and Shortest Paths from a source node.
 * <p/>
 * A Spanning Tree
 * is a subgraph of G, where all nodes are connected, and there is
 * one and only one path between any two nodes.   The weight of the tree is the sum
 * of the edge weights.
 * <p/>
 *
 * The Shortest Path Tree rooted at the source node contains the Shortest Paths from the
 * source node (defined as the weight of the path from source node to
 * a destination node).  Thus the ability to get the Shortest Paths is a
 * By-Product of this computation.
 */
public class DjikstraShortestPath {

    protected final Log m_logger = LogFactory.getLog(DjikstraShortestPath.class);

    final Graph2 graph;

    NodeMinArrayHeap minHeap;

    public DjikstraShortestPath(Graph2 g) {
        // The heap is sized once here and shared by every run on this instance.
        minHeap = new NodeMinArrayHeap(3000);
        graph = g;
    }

    /**
     * Get shortest path tree and shortest paths to reachable nodes from given source Node
     *
     * @param destNodes set of destination node Table Alias Ids that we want to get shortest path to from the source node.
     *                  If null, only the Shortest Path Tree rooted at the source node is calculated.
     */
    public Djikstra_result shortestPathsFromSourceNode(Node2 source, Set destNodes) {

        // Explored flags, tentative values and heap positions live on the shared Node2 objects. A
        // previous run's values would corrupt this one without the reset.
        resetForDjikstra();

        Djikstra_result result = new Djikstra_result(source, graph);

        Node2 currNode = source;

        // The source is marked explored first so that edges leading back to it are skipped.
        source.djikstraExplored = true;

        int currNodeExploredValue = 0;

        source.setDjikstraExploredValue(currNodeExploredValue);

        result.setDjikstraTreeRoot(currNode);

        // The loop ends when the heap is empty. Nodes never reached are never inserted, so they
        // get no tree entry and no path.
        while (currNode != null) {

            m_logger.debug("\n -----------  next node: "+currNode.getTableAliasId());

            Iterator<Edge2> edgeIterator = currNode.edges.iterator();

            while (edgeIterator.hasNext()) {
                Edge2 trialEdge = edgeIterator.next();
                Node2 trialNode = graph.getNode(trialEdge.getRightId());
                if (trialNode.isDjikstraExplored()) continue;
                int trialEdgeDist = trialEdge.getWeight();

                int trialDist = currNodeExploredValue + trialEdgeDist;
                boolean adjustedDist = false;

                // Only a strictly shorter distance replaces the stored one. On a tie, the first
                // edge found stays.
                if (trialDist < trialNode.getDjikstraTentativeValue()) {
                    adjustedDist = true;
                    trialNode.setDjikstraTentativeValue(trialDist);
                    trialNode.setDjikstraTentativeEdge(trialEdge);
                }

                // Heap position 0 means the node is not in the heap. findSmallestCandidateNode
                // puts it back to 0 on removal. A node already in the heap is repositioned only if
                // its value dropped.
                int heapIndex = trialNode.getHeapArrayPosition();
                if (heapIndex == 0) {
                    minHeap.insert(trialNode);
                } else {
                    if (adjustedDist) minHeap.repositionNode(heapIndex);
                }

            }

            currNode.djikstraExplored = true;

            if (m_logger.isDebugEnabled()) m_logger.debug("After exploring node='" + currNode.getTableAliasId() + ", heap contents are: \n" + minHeap.printHeap() + "\n");

            Node2 minNode = findSmallestCandidateNode();
            currNode = minNode;

            if (minNode != null) {
                Edge2 minEdge = minNode.getDjikstraTentativeEdge();
                // The popped node has the smallest tentative value left. With non-negative weights
                // that value is final.
                minNode.setDjikstraExploredValue(minNode.getDjikstraTentativeValue());
                minNode.setDjikstraEdgeToThisNode(minEdge);
                // This becomes the base distance for the next node's outgoing edges.
                currNodeExploredValue = currNode.getDjikstraExploredValue();
                String minNodeTableAliasId = minNode.getTableAliasId();

                result.addToDjikstraTree(minNode);

                if (m_logger.isDebugEnabled()) {
                    m_logger.debug("Added edge to Tree: " + minEdge);
                    m_logger.debug("Tree edge set is now: \n" + result.printDjikstraEdges() + "\n\n");
                }

                // destNodes holds alias strings. Destinations are reached in order of increasing
                // distance, and the result map keeps that order.
                if (destNodes != null && destNodes.contains(minNodeTableAliasId)) {

                    m_logger.debug("***  add shortest path to " + minNodeTableAliasId);

                    ArrayList<Edge2> reversedEdges = new ArrayList<>();

                    Node2 n = minNode;
                    Edge2 e = minNode.getDjikstraEdgeToThisNode();

                    // The walk follows left ids back toward the source. The source never gets an
                    // edge in this run, so the walk stops there.
                    while (e != null) {
                        reversedEdges.add(e);
                        String nextAlias = e.getLeftId();
                        n = graph.getNode(nextAlias);
                        e = n != null ? n.getDjikstraEdgeToThisNode() : null;
                    }
                    // we built the shortest path in reverse order.  put in reverse order here
                    int size = reversedEdges.size();
                    // A walk from D collects C-D, B-C, A-B. The loop below turns that into A-B,
                    // B-C, C-D.
                    ArrayList<Edge2> edges = new ArrayList<>(size);

                    for (int i = 0; i < size; i++) {
                        Edge2 edge = reversedEdges.get(size - 1 - i);
                        edges.add(i, edge);
                    }

                    result.addShortestPathTo(minNodeTableAliasId, edges);
                }

            }

        }

        return result;

    }

    /**
     * Returns null once the heap is empty, which ends the main loop.
     */
    private Node2 findSmallestCandidateNode() {
        Node2 n = minHeap.removeTop();
        if (n == null) return null;
        n.setHeapArrayPosition(0);
        return n;
    }

    private void resetForDjikstra() {
        List<Node2> nodes = graph.getNodeList();
        for (Node2 n: nodes) {
            n.resetDjikstra();
        }
    }

    public class Djikstra_result {

        Graph2 graph;
        Node2 source;
        Node2 djikstraTree;

        Map<String, Node2> djikstraNodeMap;
        /**
         * This map is created lazily. getShortestPathsMap returns null if destNodes was null or no
         * destination was reached.
         */
        Map<String, List<Edge2>> shortestPathsToDestNodes;

        Djikstra_result(Node2 source, Graph2 g) {
            this.source = source;
            this.graph = g;
            this.djikstraNodeMap = new HashMap<String, Node2>();
        }

        void addShortestPathTo(String destTableAlias, List<Edge2> list) {
            if (shortestPathsToDestNodes==null) shortestPathsToDestNodes = new LinkedHashMap<>();
            shortestPathsToDestNodes.put(destTableAlias, list);
        }

        void setDjikstraTreeRoot(Node2 n) {
            // The tree is built from fresh Node2 copies, so adding tree edges leaves the graph's
            // nodes untouched.
            djikstraTree = new Node2(n.getTableAliasId());
            djikstraNodeMap.put(djikstraTree.getTableAliasId(), djikstraTree);
        }

        void addToDjikstraTree(Node2 n) {
            Edge2 edgeToThisNode = n.getDjikstraEdgeToThisNode();
            int exploredValue = n.getDjikstraExploredValue();

            // A node is recorded once. A repeated call only adds the edge again on the left node.
            Node2 node = getDjikstraNode(n.getTableAliasId());

            if (node==null) {
                node = new Node2(n.getTableAliasId());
                node.setDjikstraExploredValue(exploredValue);
                node.setDjikstraEdgeToThisNode(edgeToThisNode);
                djikstraNodeMap.put(node.getTableAliasId(), node);
            }

            // The left node must already be in the tree. It was explored earlier, or it is the
            // root.
            String prevNodeKey = edgeToThisNode.getLeftId();

            if (prevNodeKey != null) {
                Node2 leftnode = this.getDjikstraNode(prevNodeKey);
                if (leftnode == null) {
                    throw new IllegalArgumentException("building Tree could not find left node '" + prevNodeKey + "'");
                }
                leftnode.addEdge(edgeToThisNode);
            }

        }

        public Node2 getDjikstraNode(String key) {
            return djikstraNodeMap.get(key);
        }

        public Map<String, List<Edge2>> getShortestPathsMap() {
            return shortestPathsToDestNodes;
        }

        /**
         * The order follows HashMap iteration. The root copy never gets an edge, so it is left
         * out.
         */
        public List<Edge2> getDjikstraEdgeList() {
            List<Edge2> edgeList = new ArrayList<Edge2>();
            for (String key: djikstraNodeMap.keySet()) {
                Node2 node = djikstraNodeMap.get(key);
                Edge2 edge = node.getDjikstraEdgeToThisNode();
                if (edge != null) edgeList.add(edge);
            }
            return edgeList;
        }

        public String printDjikstraEdges() {
            int totalWeight = 0;
            StringBuilder sb = new StringBuilder();
            List<Edge2> edgeList = getDjikstraEdgeList();
            for (Edge2 e: edgeList) {
                int weight = e.getWeight();
                sb.append(" " + e.getLeftId() + " --> " + e.getRightId() + " w=" + weight + "\n");
                totalWeight += weight;
            }
            sb.append("  Total Tree Weight=" + totalWeight);
            return sb.toString();
        }

    }

}
