package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.Join;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.semantic.graph2.Edge2;
import com.brirenex.commons.semantic.graph2.Graph2;
import com.brirenex.commons.semantic.graph2.JoinGraphBuilder;
import com.brirenex.commons.semantic.graph2.Node2;
import com.brirenex.commons.semantic.graph2.SteinerMST;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResolveReferencesGraph2Delegate {

	AbstractSemanticLayerDataSet aslds;
	Graph2 graph;

	protected ResolveReferencesGraph2Delegate(AbstractSemanticLayerDataSet aslds) {
		this.aslds = aslds;
	}


	/**
	 * Finds the data sets needed to cover the used table aliases.
	 * A single alias is looked up directly; otherwise a Steiner minimum tree
	 * (class SteinerMST) over the join graph is computed, its joins are stored
	 * as the minimum query joins and the data sets in the tree are returned.
	 */
	protected List<GenericDataSet> findMinNodes(Map<String, GenericDataSet> usedDataSets) {
		// An empty alias map goes to the graph branch, not the single-alias one.
		String ourTableAlias = aslds.getAlias();
		List<GenericDataSet> minDataSets = new ArrayList<GenericDataSet>();
		List<Join> spanningTreeJoins = new ArrayList<Join>();
		Set<String> targetAliasSet = usedDataSets.keySet();
		List<GenericDataSet> joinedDataSetList = aslds.getJoinedDataSetList();

		// For a single alias no joins are stored. The result is this data set for its own alias,
		// or the first joined data set with that alias, or an empty list when none matches.
		if (targetAliasSet.size() == 1) {
			Iterator<String> it = targetAliasSet.iterator();
			String topAlias = it.next();
			if (!topAlias.equals(aslds.getAlias())) {
				for (GenericDataSet ds : joinedDataSetList) {
					String alias = ds.getAlias();
					if (alias.equals(topAlias)) {
						minDataSets.add(ds);
						break;
					}
				}
			} else
				minDataSets.add(aslds);			
		} else {
			// The join graph is rebuilt on every call and kept in the field.
			graph = new JoinGraphBuilder(aslds).build();
			Graph2 mstGraph = findMSTGraph(targetAliasSet);
			Node2 topNode = mstGraph.getNode(ourTableAlias);

			// When this data set is not in the tree, the tree's first node becomes the root.
			if (topNode == null) {
				// native (preferred top node) not found - does not exist in MSTGraph
				topNode = mstGraph.getNodeList().get(0);
				if (topNode == null)
					throw new IllegalArgumentException("NO top dataset computed for resolveReferences !");
			}
			// Joins are stored in depth-first order from the root.
			Graph2.DFS_result dfs_result = mstGraph.dfs(topNode);
			List<Edge2> dfsOrderedEdges = dfs_result.getOutboundEdges();
			for (Edge2 edge : dfsOrderedEdges) {
				Join join = edge.getJoin();
				spanningTreeJoins.add(join);
			}	
			aslds.setMinimumQueryJoins(spanningTreeJoins);

			// The top data set comes first in the result, then joined data sets that appear in the
			// tree, in list order.
			if (topNode.getTableAliasId().equals(aslds.getAlias())) {
				minDataSets.add(aslds);
			}
			for (GenericDataSet ds : joinedDataSetList) {
				String alias = ds.getAlias();
				if (mstGraph.getNode(alias) != null) {
					minDataSets.add(ds);
				}
			}
		}

		return minDataSets;
	}


	private Graph2 findMSTGraph(Set<String> targetAliasSet) {
		SteinerMST steinerMST = new SteinerMST();
		return steinerMST.findMST(graph, targetAliasSet);
	}

}
