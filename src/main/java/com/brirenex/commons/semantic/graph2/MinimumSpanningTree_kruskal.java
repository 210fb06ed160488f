package com.brirenex.commons.semantic.graph2;

import java.util.List;
import java.util.stream.Collectors;

public class MinimumSpanningTree_kruskal
{
   final Graph2 graph;         // the graph containing all edges
   
   public MinimumSpanningTree_kruskal( Graph2 g )
   {
      graph = g;
   }
   
   public Graph2 computeMST()
   {
      List<Edge2> sortedEdges = getSortedListOfEdges();
      // now, create a new 0-edge Graph2 and drop nodes into it as edges are added, in sorted order
			      
      Graph2 mstGraph = new Graph2();                      // empty, no Nodes
            
      // -- move along the sorted edge list and drop any edge that closes a cycle
      
      for (Edge2 nextEdge : sortedEdges) {
          // Endpoints are resolved as nodes of the source graph, not of the tree being built.
          Node2 fromNode = graph.getNode(nextEdge.getLeftId());
          Node2 toNode = graph.getNode(nextEdge.getRightId());
          // Every edge is first added, then dropped again if a DFS from the tree's first node
          // reports a cycle. So each edge costs one full traversal.
          mstGraph.addTentativeEdge(nextEdge, fromNode, toNode);                     // includes node insert as required
          // check for a cycle via DFS
          Node2 topMSTGraphNode = mstGraph.getNodeList().get(0);
          Graph2.DFS_result dfsResult = mstGraph.dfs(topMSTGraphNode, true);
          if (dfsResult.getCycleDetected()) {
          	mstGraph.removeTentativeEdge();   // cycle found, so the edge is not kept
          }
      }
      return mstGraph;
   }
   
   private List<Edge2> getSortedListOfEdges() {
       // distinct keeps an edge listed by both of its endpoints only once. Sorting uses Edge2's
       // natural order, so edges are tried smallest first.
       return graph.getNodeList().stream()
  		     .flatMap(node -> node.getEdges().stream())
  		     .distinct()
  		     .sorted(Edge2::compareTo)
  		     .collect(Collectors.toList());
  }
}
