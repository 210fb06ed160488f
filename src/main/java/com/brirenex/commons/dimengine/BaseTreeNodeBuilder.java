/*
 * Builds one query axis as a tree with one dimension per level, starting from a root node for the
 * first dimension's first member. Each node gets children from the next dimension, keeping only
 * members whose rows meet the parent's row set. Collapsed nodes get just the All member. A node
 * limit caps the tree and falls back to All children once it is exceeded. An optional axis
 * transformer runs on each node after its children are added; if any transform reports a change,
 * every node is forced to recalculate.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dimengine.axistransform.AxisTransformer;
import com.brirenex.commons.dimengine.axistransform.AxisTransformerFactory;
import com.brirenex.commons.intset.IntSetFactory;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the basic implementation used in most cases.
 *
 */
public class BaseTreeNodeBuilder implements TreeNodeBuilder {

	private QueryAxis axis;
	private boolean hideAllForSingleMember;
	private boolean nodesShouldCacheSets = false;
	private Set<String> toggledNodeList;
	private AxisTransformer<?> transformer;
	/**
	 * Maximum node count for the axis; until setNodeLimit is called, there is effectively no
	 * limit.
	 */
	private int nodeLimit = Integer.MAX_VALUE;
	/**
	 * Running count for the current build, reset to 1 for the root at the start of each build and
	 * shared by all recursive calls.
	 */
	private int nodeCount;
	private IntSetFactory intSetFactory;
	private boolean isTimeBalance = false;
	private static final Logger log = LogManager.getLogger(WorkingDataSet.class);
	/**
	 * Keeps the limit message to one log entry per builder instance, since nothing resets it
	 * between builds.
	 */
	private boolean isNodeLimitReachedMessageSent = false;

	public BaseTreeNodeBuilder(QueryAxis axis, IntSetFactory intSetFactory) {
		this.axis = axis;
		this.intSetFactory = intSetFactory;
		setToggledNodeList(axis.getToggledNodes());
	}

	@Override
	public void addChildrenRecursively(TreeNode node, List<Dimension> dimensions) {
		// Child levels below the root are one fewer than the dimension count, because the root
		// stands for the first dimension.
		nodeCount = 1;
		node.setChildLevels(dimensions.size() - 1);
		int[] leafNodeCount = { 0 };
		// Recursion starts at dimension index 1 because the root already holds a member of
		// dimension 0.
		boolean needRecalc = addChildrenRecursively(node, dimensions, 1, leafNodeCount);
		if (needRecalc) {
			// If any transform returned true, every node in the tree is forced to recalculate, not
			// only the transformed nodes.
			node.walkDepthFirst(new TreeNode.TreeNodeVisitor() {
				public void visit(TreeNode node) {
					((TreeNodeImpl)node).forceSetRecalc();
				}
			});
		}
	}

	public boolean addChildrenRecursively(TreeNode node, List<Dimension> dimensions, int dimIndex, int[] leafNodeCount) {
		if (dimIndex < dimensions.size()) {
			if (!isNodeLimitReachedMessageSent) {
				if (nodeCount >= nodeLimit) {
					log.info("Axis node limit has been reached.  Crosstab will show only totals instead of all nodes.  Please increase axis node limit to see more data.");
					isNodeLimitReachedMessageSent = true;
				}
			}
			// Once the limit is reached, the node gets only its All child when the dimension has
			// one, so totals remain visible.
			addChildren(node, dimensions, dimIndex, nodeCount >= nodeLimit);
		}
		boolean recalcSet = false;
		if (transformer != null) {
			// The transform runs after this node's children exist but before any of them get
			// children of their own.
			recalcSet = transformer.transform(node);
		}

		if (!node.getChildren().isEmpty()) {
			// For example, with a limit of 10, a count of 7 and four children, 7+3 is 10 and
			// passes; with five children, 7+4 is 11 and triggers the fallback.
			int newNodes = node.getChildren().size() - 1;		// don't count "All" as a leaf node
			if (nodeCount + newNodes > nodeLimit) {
				if (!isNodeLimitReachedMessageSent) {
					log.info("Axis node limit has been reached.  Crosstab will show only totals instead of all nodes.  Please increase axis node limit to see more data.");
					isNodeLimitReachedMessageSent = true;
				}
				// Discards the generated children and adds only the All child, without adding
				// anything to nodeCount.
				node.resetChildren();
				addAllChild(node, dimensions, dimIndex);
			} else {
				nodeCount += newNodes;
			}
			for (TreeNode kid : node.getChildren()) {
				// Recursion continues below the All fallback as well, and each child's recalc
				// result is OR-ed into this one.
				recalcSet |= addChildrenRecursively(kid, dimensions, dimIndex + 1, leafNodeCount);
			}
		}
		return recalcSet;
	}

	public void addChildren(TreeNode node, List<Dimension> dimensionList, int dimIndex) {
		addChildren(node, dimensionList, dimIndex, false);
	}

	public void addAllChild(TreeNode node, List<Dimension> dimensionList, int dimIndex) {
		addChildren(node, dimensionList, dimIndex, true);
	}

	public void addChildren(TreeNode node, List<Dimension> dimensionList, int dimIndex, boolean onlyAllChild) {
		if (dimensionList.size() == dimIndex) {
			return;
		}
		Dimension dim = dimensionList.get(dimIndex);
		boolean isNextMeasure = false;
		// When more than one level lies below this node, check the next dimension: if its first
		// member is a measure, this level is added in full.
		if (node.getChildLevels() > 1) {
			DimensionImpl nextDim = (DimensionImpl) dimensionList.get(dimIndex + 1);
			isNextMeasure = nextDim.getMember(0).isMeasure();
		}
		// Every member is added under the root, under expanded nodes and above a measure level. In
		// time-balance mode, it is also added under any node whose path text does not start with
		// /All.
		boolean addEveryChild = node.isRoot() || node.isExpanded() || isNextMeasure ||
								(isTimeBalance && (!node.toString().startsWith("/All")));
		Iterator<DimensionMember> memberIter;
		// A dimension without an All member falls through to its full member list, even when
		// collapsed or over the limit.
		if ((onlyAllChild || !addEveryChild) && dim.isIncludeAll()) {
			memberIter = Collections.singleton(dim.getAll()).iterator();
		} else {
			// With exactly two members, one of them All, only the other member is added; members
			// All and East yield just East.
			if (hideAllForSingleMember && dim.size() == 2 && dim.getAll() != null) {
				DimensionMember notAll = (dim.getMember(0).isAll()) ? dim.getMember(1) : dim.getMember(0);
				memberIter = (Collections.singleton(notAll)).iterator();
			} else {
				memberIter = dim.iterator();
			}
		}
		while (memberIter.hasNext()) {
			DimensionMember childMember = memberIter.next();
			TreeNode newNode = tryNode(node, childMember);
			if (newNode != null) {
				node.addChild(newNode);
			}
		}
	}

	@Override
	public TreeNode tryNode(TreeNode parent, DimensionMember member) {
		// A member joins only if it covers all rows or shares at least one row with the parent's
		// set; otherwise null is returned and nothing is added.
		if (member.containsAll() || parent.getSet().intersects(member.getRowSet())) {
			TreeNodeImpl newNode = (TreeNodeImpl) createNode(parent, member);

			if (member.getDimension() instanceof ColumnBasedDimensionImpl) {	// weird as always, so we don't do this for Measures (need to clean up this class)
				ColumnBasedDimensionImpl dim = (ColumnBasedDimensionImpl) member.getDimension();
				newNode.setLevelExpanded(dim.isExpanded());
				newNode.setLevelIncludeAll(dim.isIncludeAll());			// is this needed here??  do we use it??
				// Only column-based dimensions copy the level flags and decrement child levels
				// here.
				newNode.setChildLevels(parent.getChildLevels() - 1);
			}

			// Invisible nodes are dropped, except in time-balance mode, where they are kept.
			if (!newNode.isVisible() && !isTimeBalance) {
				return null;
			}

			// Expand toggled nodes existed.
			if (CollectionUtils.isNotEmpty(toggledNodeList)) {
				newNode.setExpansionToggled(toggledNodeList.contains(newNode.getPath().toString()));
			}

			return newNode;
		}
		return null;
	}

	@Override
	public TreeNode createRootNode(List<Dimension> dimensionList, String dateField, String queryType) {
		// The root is gone, but we'll throw the first dimension on top
		TreeNodeImpl rootNode = (TreeNodeImpl) TreeNodeFactory.newRootTreeNodeImpl(dimensionList.get(0).getMember(0));
		rootNode.setDsType(queryType);
		addChildrenRecursively(rootNode, dimensionList);
		// Date-field levels are set up only after the whole tree has been built.
		if (dateField != null) {
			rootNode.initDateFieldLevel(dateField);
		}
		return rootNode;
	}

	@Override
	public TreeNode createNode(TreeNode parent, DimensionMember member) {
		return TreeNodeFactory.newTreeNodeImpl(parent, member);
	}

	@Override
	public QueryAxis getAxis() {
		return axis;
	}

	@Override
	public void setTimeBalance(boolean isTimeBalance) {
		this.isTimeBalance = isTimeBalance;
	}

	@Override
	public boolean isHideAllForSingleMember() {
		return hideAllForSingleMember;
	}

	public void setHideAllForSingleMember(boolean hideAllForSingleMember) {
		this.hideAllForSingleMember = hideAllForSingleMember;
	}

	@Override
	public Set<String> getToggledNodeList() {
		return toggledNodeList;
	}

	@Override
	public void setToggledNodeList(Set<String> toggledNodeList) {
		this.toggledNodeList = toggledNodeList;
	}

	@Override
	public AxisTransformer<?> getTransformer() {
		return transformer;
	}

	@Override
	public void setTransformer(AxisTransformer<?> transformer) {
		this.transformer = transformer;
		// Registers this builder on the transformer, so each holds a link to the other.
		if (transformer != null) {
			transformer.setBuilder(this);
		}
	}

	@Override
	public void setTransformer(AxisTransformerFactory axisTransformerFactory, DimensionDataSet dataset) {
		AxisTransformation xform = getAxis().getTransformation();
		// When the axis has no transformation, the current transformer is left unchanged.
		if (xform != null) {
			@SuppressWarnings("rawtypes")
			AxisTransformer xformer = axisTransformerFactory.getTransformer(xform);
			// The data set is attached before setTransformer, which then links this builder.
			xformer.setDimensionDataSet(dataset);
			setTransformer(xformer);
		}

	}

	@Override
	public int getNodeLimit() {
		return nodeLimit;
	}

	@Override
	public void setNodeLimit(int nodeLimit) {
		this.nodeLimit = nodeLimit;
	}

	public IntSetFactory getIntSetFactory() {
		return intSetFactory;
	}

	public boolean isTimeBalance() {
		return isTimeBalance;
	}
}
