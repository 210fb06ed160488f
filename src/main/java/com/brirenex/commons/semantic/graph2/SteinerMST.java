package com.brirenex.commons.semantic.graph2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SteinerMST
{
    protected final Log m_logger = LogFactory.getLog(SteinerMST.class);

    /**
     * The tree is built in three steps: the metric closure over the requested nodes, then a
     * Kruskal MST of that closure, then composite edges expanded back into edges of g.
     */
    public Graph2 findMST(Graph2 g, Set<String> nodeNameSet) {
        Graph2 metricClosureGraph = constructMetricClosureGraph(g, nodeNameSet);
        // composite edges in the metricClosureGraph are changed back to the collection of separate edges
        // that they composed after the MST is computed
        Graph2 metricClosureMSTGraph = metricClosureMSTGraph(metricClosureGraph);
        // this only needs to process the edges remaining in the MST of metricClosure, put them into a new graph,
        // NOT the entire metricClosure Graph, in which composite edges have been expanded, to deliver a graph
        // using only original edges
        return originalMST(metricClosureMSTGraph);
    }
       
    /**
     * Builds the metric closure over the given nodes on top of the Djikstra shortest paths, so all of the
     * edges and attributes such as edge weight survive; multi-edge paths become composite edges
     * 
     * @param nodeNameSet
     * @return
     */
    private Graph2 constructMetricClosureGraph(Graph2 g, Set<String> nodeNameSet) {
        // Pairs are taken in the set's iteration order, which also fixes the order of edges in the
        // closure.
        String[] nodes = nodeNameSet.toArray(new String[nodeNameSet.size()]);
        m_logger.info("enter constructMetricClosureGraph with input graph with "+g.getNodeList().size()+" nodes.");
        // An empty node set gives an empty graph without running any shortest-path search.
        if (nodes.length == 0) {
            return new Graph2();
        }
        Graph2 metricClosureGraph = new Graph2();  // this is to be the return object
        DjikstraShortestPath dj = new DjikstraShortestPath( g );
        List<Edge2> allShortestEdgeList = new ArrayList<Edge2>();  // collected for log output
        
	    // Each unordered pair is searched once, from the earlier node to every later one. For
	    // example, 4 nodes make 3 searches covering 6 pairs.
	    for (int i=0; i < (nodes.length -1); i++) {
	    		String firstNodeName = nodes[i];
	    		Set<String> destNodeSet = new LinkedHashSet<String>();
	    		for (int j=i+1; j < nodes.length; j++) {
	    			destNodeSet.add(nodes[j]);
	    		}
	    		Node2 firstNode = g.getNode(firstNodeName);
	    		m_logger.info("\n\n\n\n\n +++++++  about to find shortest paths from "+firstNodeName+"\n");
	    		DjikstraShortestPath.Djikstra_result result = dj.shortestPathsFromSourceNode(firstNode, destNodeSet);
	    		Map<String,List<Edge2>> edgeMap = result.getShortestPathsMap();
	    		Iterator<String> it = edgeMap.keySet().iterator();
	    		while (it.hasNext()) {
	    			String toNodeName = it.next();
	    			List<Edge2> edges = edgeMap.get(toNodeName);
	    			// A pair with no edges in its path gets no closure edge.
	    			if (edges.size() <= 0) continue;
	    			if (edges.size() == 1) {
	    				// A one-edge path enters as a clone of that edge. Only these are collected
	    				// for the log, so composite edges never show up there.
	    				Edge2 e = edges.get(0).clone();
	    				metricClosureGraph.addNewEdgeAndNodesMaybe(e);
	    				allShortestEdgeList.add(e);
	    			} else {
	    				// multi-edge path becomes a composite edge
	    				metricClosureGraph.addNewEdgeAndNodesMaybe(new CompositeEdge(edges));
	    			}
	    		}
	    }  // end of outermost loop, for all source nodes
	    
	    m_logger.info("\n\n\n\n  find metricClosureGraph COMPLETE.\n\n\n   Closure Graph2 Edge2 Set: \n" 
            + EdgeImpl.printEdgeList(allShortestEdgeList) +"\n\n");
	    return metricClosureGraph;    
    }

    private Graph2 metricClosureMSTGraph(Graph2 metricClosureGraph) {
    		m_logger.info("--- begin compute MST on metricClosureGraph ");
    		MinimumSpanningTree_kruskal mstK = new MinimumSpanningTree_kruskal( metricClosureGraph );
    		return mstK.computeMST();
    }

    private Graph2 originalMST(Graph2 metricClosureMST) {
        m_logger.info("---  begin reconstruct MST for original graph ");
        
        // - this only needs to process the edges remaining in the DFS of the metricClosureMST, put them into a new graph
        if (metricClosureMST.getNodeList().isEmpty()) {
            return new Graph2();
        }
        Node2 topNode = (metricClosureMST.getNodeList().get(0));   // since there should only be one connected graph in Steiner tree
        // The outbound edges of the DFS hold each MST edge once, whichever endpoint it is reached
        // from.
        Graph2.DFS_result dfs_result = metricClosureMST.dfs(topNode);
        List<Edge2> metricClosureMSTEdges = dfs_result.getOutboundEdges();
        
        m_logger.debug("List of metricClosure MST edges from MSTGraph:\n"+EdgeImpl.printEdgeList(metricClosureMSTEdges));
        Graph2 g = new Graph2();
        for (Edge2 e : metricClosureMSTEdges) {
        		m_logger.debug("next edge: " + e.toString());
        		// if composite edge, add the comprising edges
        		if (e instanceof CompositeEdge) {
        			((CompositeEdge)e).getEdges().forEach( g::addNewEdgeAndNodesMaybe );
        		} else {
        			g.addNewEdgeAndNodesMaybe(e);
        		}
        }
    
        m_logger.debug("originalMST graph COMPLETE.");  // in case of single-edge, single node, could be no edges
        return g;             
    }
    
}
