/*
 * Builds a Graph2 from a semantic layer dataset: one node per distinct dataset alias, then one
 * edge per direction for each join whose two ends are among those nodes. Join weights are used as
 * stored when circular joins are suppressed; otherwise weight-1 copies are used. Nodes go in
 * before edges because addNewEdge rejects edges whose ends are absent.
 */
package com.brirenex.commons.semantic.graph2;

import com.brirenex.commons.datarator.Join;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoinGraphBuilder {

    private static final Log log = LogFactory.getLog(JoinGraphBuilder.class);

    private AbstractSemanticLayerDataSet topDataset;

    public JoinGraphBuilder(AbstractSemanticLayerDataSet topDataset) {
        this.topDataset = topDataset;
    }

    public Graph2 build() {
        Graph2 graph = new Graph2();

        addNodes(graph);

        addEdges(graph);

        return graph;
    }

    private void addNodes(Graph2 graph) {
        // The top dataset's alias is added first, so it gets ordinal 0, the node that
        // getOutboundEdges starts from.
        Node2 node = new Node2(topDataset.getAlias());
        graph.addNewNode(node);
        for (GenericDataSet ds : topDataset.getJoinedDataSetList()) {
            // Aliases already in the graph, including the top one, are skipped so addNewNode does
            // not throw on a duplicate.
            if (graph.containsNode(ds.getAlias())) continue;
            graph.addNewNode(new Node2(ds.getAlias()));
        }
    }

    private void addEdges(Graph2 graph) {

        // Unless circular joins are suppressed, work with copies of the joins whose weights
        // are reset, so the Join objects on the AbstractSemanticLayerDataSet stay unchanged.
        List<Join> preComputedJoinList = computeJoinsWeight();

        Iterator<Join> iterator = preComputedJoinList.iterator();
        while (iterator.hasNext()) {
            Join join = iterator.next();

            Node2 leftNode = graph.getNode(join.getLeft());
            Node2 rightNode = graph.getNode(join.getRight());

            // A join naming an alias that is not among the datasets is dropped, with only a debug
            // message.
            if (leftNode==null || rightNode == null) {
                log.debug("Could not find an edge for node pair! Left node:"+leftNode+ " right node:"+ rightNode);
                continue;
            }

            Edge2 edge   = new EdgeImpl(join);

            // When two joins link the same pair in the same direction, the edge from the first one
            // is kept.
            if (!graph.containsEdge(edge.getLeftId(), edge.getRightId())) {
                graph.addNewEdge(edge);
            }

            Edge2 reversedEdge = edge.reverse();

            if (!graph.containsEdge(reversedEdge.getLeftId(), reversedEdge.getRightId())) {
                graph.addNewEdge(reversedEdge);
            }

        }

    }

    private List<Join> computeJoinsWeight() {
        if(topDataset.isSuppressCircularJoins()){
            return topDataset.getJoinList();
        }
        else{
            return resetJoinsWeight();
        }

    }

    /**
     * Every copy gets weight 1, so a path's weight equals its number of joins: a path over three
     * joins weighs 3.
     */
    private List<Join> resetJoinsWeight() {
        List<Join> joins = new ArrayList<Join>();
        for (Join j : topDataset.getJoinList()) {
            Join joinCopy = j.getJoinCopy();
            joinCopy.setWeight(1);
            joins.add(joinCopy);
        }

        return joins;
    }
}
