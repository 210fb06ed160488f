package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.query.AxisName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class PathExpressionMapper.
 */
public class PathExpressionMapper {

	/** The dimension data set. */
	private DimensionDataSet dds;
	
	/**
	 * Constructor.
	 *
	 * @param dds the dds
	 */
	public PathExpressionMapper(DimensionDataSet dds) {
		this.dds = dds;
	}
	
	/**
	 * Finds the set of paths identified by the paths list, and returns a single where expression
	 * that can be used to filter that set out of the data.
	 *
	 * @param isRow the is row
	 * @param paths the paths
	 * @return the union of path expressions
	 */
	public Expression getUnionOfPathExpressions(boolean isRow, List<TreePath> paths) {

		// LinkedHashMap keeps parent groups in the order first seen in paths, so the OR'd terms
		// follow the input order. A repeated path adds its node twice.
		Map<TreeNode, List<TreeNode>> nodesByParent = new LinkedHashMap<TreeNode, List<TreeNode>>();
		
		for (TreePath path : paths) {
			TreeNode node = dds.getNodeByPath(isRow ? AxisName.ROWS : AxisName.COLUMNS, path);
			// One unresolved path aborts the whole call; no partial expression is returned.
			if (node == null) throw new RuntimeException("Node was NULL for path: " + path);
			List<TreeNode> nodeList = nodesByParent.get(node.getParent());
			if (nodeList == null) {
				nodeList = new ArrayList<TreeNode>();
				nodesByParent.put(node.getParent(), nodeList);
			}
			nodeList.add(node);
		}
		
		Expression finalExpr = null;
		ExpressionEvaluator eval = dds.getExpressionEvaluator();
		for (TreeNode parent : nodesByParent.keySet()) {
			List<DimensionMember> memberList = new ArrayList<DimensionMember>();
			ColumnBasedDimensionImpl dim = null;
			for (TreeNode node : nodesByParent.get(parent)) {
				dim = (ColumnBasedDimensionImpl) node.getMember().getDimension();
				memberList.add(node.getMember());
			}
			// All nodes under one parent are taken to share the dimension of the last node in the
			// group.
			Expression nodeListExpr = (Operator) dim.getExpression(memberList, eval);
			// ANDs in each ancestor's expression up to, but not including, the node that has no
			// parent.
			while (parent.getParent() != null) {
				nodeListExpr = eval.and(new Expression[]{nodeListExpr, parent.getExpression(eval)});
				parent = parent.getParent();
			}
			// finalExpr is null on the first pass, and an empty paths list returns null.
			finalExpr = eval.or(new Expression[]{finalExpr, nodeListExpr});
		}
		
		return finalExpr;
	}

}
