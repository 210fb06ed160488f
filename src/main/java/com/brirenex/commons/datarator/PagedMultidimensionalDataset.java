/*
 * Wraps a DimensionDataSet, passes nearly every call straight to it, and adds paging per axis on
 * top. Offsets and page sizes sit in two arrays indexed by AxisName.ordinal(), and getLimit turns
 * each pair into an end index. When an axis tree is requested, getAxisRootNode either builds it
 * with TreeNodeWithPagedIteratorBuilder or takes a tree from the wrapped set. It makes sure every
 * node carries a NodeRange over leaf indexes, then writes the current offset and limit into the
 * tree's PaginatedTreeNodeIteratorFactory. Offsets and page sizes changed through the setters
 * reach a tree the next time getAxisRootNode runs, because that method rewrites the factory's
 * values on every call.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.BaseTreeNodeBuilder;
import com.brirenex.commons.dimengine.Dimension;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.NodeAttributes;
import com.brirenex.commons.dimengine.NodeAttributesImpl;
import com.brirenex.commons.dimengine.NodeRange;
import com.brirenex.commons.dimengine.Olap4jDimensionDataSet;
import com.brirenex.commons.dimengine.PaginatedTreeNodeIteratorFactory;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeBuilder;
import com.brirenex.commons.dimengine.TreeNodeFactory;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.dimengine.axistransform.AxisTransformerFactory;
import com.brirenex.commons.dimengine.axistransform.NodeSorter;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.commons.intset.IntSetFactory;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.olap4j.Cell;

public class PagedMultidimensionalDataset implements DimensionDataSet, PagedDataSet {
	
	/**
	 * These come from AxisName.getOrder(), while the offset and page size arrays are indexed by
	 * AxisName.ordinal(), not by these constants.
	 */
	public static final int COLUMN_AXIS = AxisName.COLUMNS.getOrder();
	public static final int ROW_AXIS = AxisName.ROWS.getOrder();
	
	/**
	 * Offset per axis, indexed by AxisName.ordinal(). Arrays passed to the constructor or the
	 * setters are stored as given, so a caller that later writes into the same array changes this
	 * object's paging.
	 */
	private int[] offsets;
	/**
	 * Page size per axis, with the same indexing; a negative value turns paging off for that axis
	 * in getLimit.
	 */
	private int[] pageSizes;
		
	/**
	 * Holds the last limit computed for each axis. getLimit writes it and reads it straight back,
	 * and nothing else reads it.
	 */
	private Map<AxisName, Integer> limits = new HashMap<AxisName, Integer>(2);
	
	
	/**
	 * Offset 0 and page size Integer.MAX_VALUE on both axes make getLimit return
	 * Integer.MAX_VALUE, so no page cuts anything. Only two entries exist, so an axis whose
	 * ordinal is 2 or more makes getOffset throw ArrayIndexOutOfBoundsException.
	 */
	public PagedMultidimensionalDataset(DimensionDataSet dds) {
		this(dds, new int[] { 0, 0 }, new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE });
	}
	
	/**
	 * getAxisRootNode, createTreeNodeBuilder and hasTimeBalanceOperation cast this to
	 * DimensionDataSetImpl, so they throw ClassCastException for any other implementation.
	 */
	private DimensionDataSet dimensionDS;
	
	public PagedMultidimensionalDataset(DimensionDataSet dds, int[] offsets, int[] pageSizes) {
		dimensionDS = dds;
		this.offsets = offsets;
		this.pageSizes = pageSizes;
	}
	
	@Override
	public void addMeasure(String name, String expr, String type) {
		// Passes null for the first-level expression and function, just like the five-argument
		// form called with those nulls.
		dimensionDS.addMeasure(name, expr, type, null, null);
	}

	@Override
	public void addMeasure(String name, String expr, String type, 
			String firstLevelExpr, String firstLevelFunction) {
		dimensionDS.addMeasure(name, expr, type, firstLevelExpr, firstLevelFunction);
	}

	@Override
	public Object getAggregateValue(String exprString, String type, TreeNode node) {
		return dimensionDS.getAggregateValue(exprString, type, node);
	}

	@Override
	public Object getAggregateValue(String exprString, String type, TreeNode rowNode, TreeNode colNode) {
		return dimensionDS.getAggregateValue(exprString, type, rowNode, colNode);		
	}

	@Override
	public Object getAggregateValue(ColumnInfo ci, TreeNode rowNode, TreeNode colNode) throws Exception {
		return dimensionDS.getAggregateValue(ci, rowNode, colNode);
	}

	@Override
	public EffectiveAggregateColumnInfo getEffectiveField(ColumnInfo ci, TreeNode rowNode, TreeNode colNode) throws Exception { 
		return dimensionDS.getEffectiveField(ci, rowNode, colNode);
	}

	@Override
	public DataColumn getColumn(String colName) {
		return dimensionDS.getColumn(colName);
	}

	@Override
	public List<Dimension> getColumnDimensions() {
		return dimensionDS.getColumnDimensions();
	}

	@Override
	public List<Dimension> getDimensions(AxisName axis) {
		return dimensionDS.getDimensions(axis);
	}

	@Override
	public int getDimensionDepth(AxisName axisName, int dimensionIdx) {
		return dimensionDS.getDimensionDepth(axisName, dimensionIdx);
	}

	@Override
	public ExpressionEvaluator getExpressionEvaluator() {
		return dimensionDS.getExpressionEvaluator();
	}

	@Override
	public IntSet getFilterBitSet() {
		return dimensionDS.getFilterBitSet();
	}

	@Override
	public void setFilterBitSet(IntSet filterBitsSet) {
		dimensionDS.setFilterBitSet(filterBitsSet);
	}

	@Override
	public int getFullRowCount() {
		return dimensionDS.getFullRowCount();
	}

	@Override
	public ColumnInfo getMeasure(int i) {
		return dimensionDS.getMeasure(i);
	}

	@Override
	public Cell getMeasureCell(TreeNode col, TreeNode row) {
		return dimensionDS.getMeasureCell(col, row);
	}

	@Override
	public List<ColumnInfo> getMeasures() {
		return dimensionDS.getMeasures();
	}

	@Override
	public Object getMeasure(TreeNode col, TreeNode row) {
		return dimensionDS.getMeasure(col, row);
	}

	@Override
	public Object getObject(String colName, TreeNode row, TreeNode col) {
		return dimensionDS.getObject(colName, row, col);
	}

	// DO NOT MAKE THIS PUBLIC.  IT IS ONLY FOR INTERNAL USE
	private NodeRange getCombinedRange(TreeNode parent) {
		int lowerIndex = -1;
		int upperIndex = -1;
		
		// The span runs from the first child's lower index to the last child's upper index, so the
		// children must already carry attributes and be in leaf order. The only caller reaches
		// this with at least one child, which get(0) needs.
		TreeNode firstChild = parent.getChildren().get(0);
		lowerIndex = firstChild.getNodeAttributes().getNodeRange().getLowerIndex();
		TreeNode lastChild = parent.getChildren().get(parent.getChildren().size() - 1);
		upperIndex = lastChild.getNodeAttributes().getNodeRange().getUpperIndex();
		
		return new NodeRange(lowerIndex, upperIndex);
	}

	
	/**
	 * Numbers leaves left to right and handles children before their parent, so getCombinedRange
	 * can read their ranges. leafCount is a one-element array so that all recursive calls share
	 * one counter. Example: a root with child A (leaves a1, a2) and child B (leaf b1) gives a1
	 * 0..0, a2 1..1, A 0..1, b1 2..2, B 2..2 and root 0..2.
	 */
	private void addNodeAttributes(TreeNode treeNode, int[] leafCount) {
		if (treeNode.getChildren().size() == 0) {
			NodeAttributes att = new NodeAttributesImpl(true, treeNode.getName(), 
					new NodeRange(leafCount[0], leafCount[0]));
			treeNode.setNodeAttributes(att);
			leafCount[0]++;
		}  else { //not a leaf
			for (TreeNode n : treeNode.getChildren()) {
				addNodeAttributes(n, leafCount);
			}
			
			NodeRange range = getCombinedRange(treeNode);
			treeNode.setNodeAttributes(new NodeAttributesImpl(false, treeNode.getName(), range));
		}	
	}
	

	@Override
	public TreeNode getAxisRootNode(AxisName axisName) {
		DimensionDataSetImpl dimensionDataSet = (DimensionDataSetImpl) dimensionDS;		
		QueryAxis queryAxis = dimensionDataSet.getAxis(axisName);
		TreeNodeBuilder treeNodeBuilder = createTreeNodeBuilder(queryAxis);
		TreeNode rootNode = dimensionDS.getAxisRootNode(axisName, treeNodeBuilder);				
		// A tree that came from createTreeNodeBuilder carries a PaginatedTreeNodeIteratorFactory.
		// One built elsewhere (an OLAP tree, or one the wrapped data set built and cached before)
		// is indexed and given one here. Offset and limit are set again from this data set's
		// current values.
		PaginatedTreeNodeIteratorFactory iteratorFactory = (PaginatedTreeNodeIteratorFactory)rootNode.getCustomIteratorFactory();
		if (iteratorFactory == null) {
			addNodeAttributes(rootNode, new int[] {0});
			iteratorFactory = new PaginatedTreeNodeIteratorFactory(getOffset(axisName), getLimit(axisName));
			rootNode.setCustomIteratorFactory(iteratorFactory);
		}
		// These are set on every call, even for a factory just created, so offsets or page sizes
		// changed through the setters apply to the returned tree and to every node that shares its
		// factory.
		iteratorFactory.setOffset(getOffset(axisName));
		iteratorFactory.setLimit(getLimit(axisName));				
		return rootNode;
	}

	@Override
	public TreeNode getAxisRootNode(AxisName axis, TreeNodeBuilder treeNodeBuilder) {
		// The caller's builder goes through unchanged, so this form adds no paging factory and no
		// indexing.
		return dimensionDS.getAxisRootNode(axis, treeNodeBuilder);		
	}

	/*
	 * Creates a builder whose nodes iterate their children page by page,
	 * using this data set's offsets and limits.
	 */
	@Override
	public TreeNodeBuilder createTreeNodeBuilder(QueryAxis queryAxis) {
		DimensionDataSetImpl dimensionDataSet = (DimensionDataSetImpl) dimensionDS;
		// Each builder gets its own PaginatedTreeNodeIteratorFactory, seeded with the offset and
		// limit in force at this moment.
		TreeNodeBuilder builder = new TreeNodeWithPagedIteratorBuilder(queryAxis, getIntSetFactory());
		builder.setHideAllForSingleMember(isHideAllForSingleMember());
		builder.setNodeLimit(getAxisNodeLimit());
		builder.setTransformer(getAxisTransformerFactory(), dimensionDataSet);
		
		// time balance can only be determined when there is an execution query
		if (dimensionDataSet.getExecutionQuery() != null) {			
			// hasTimeBalanceOperation dereferences the execution query, so the null check above
			// keeps it from throwing NullPointerException. Without a query, the builder's
			// time-balance setting is left untouched.
			boolean forceBalance = hasTimeBalanceOperation();						
			builder.setTimeBalance(forceBalance);			
		}
		
		return builder;
	}
	
	@Override
	public TreeNode getRowAxisNode() {
		TreeNode node = getAxisRootNode(AxisName.ROWS);
		// For an Olap4j-backed set the attributes are rebuilt after getAxisRootNode, with the leaf
		// counter starting again at 0. This replaces whatever ranges the nodes carried.
		if ( dimensionDS instanceof Olap4jDimensionDataSet) {
			addNodeAttributes(node, new int[] {0});
		}
		return node;
	}

	@Override
	public TreeNode getColumnAxisNode() {
		TreeNode node = getAxisRootNode(AxisName.COLUMNS);
		// Same rebuild as in getRowAxisNode, here for the column axis.
		if ( dimensionDS instanceof Olap4jDimensionDataSet) {
			addNodeAttributes(node, new int[] {0});
		}
		return node;
	}

	@Override
	public TreeNode getNodeByPath(AxisName axis, TreePath path) {
		return dimensionDS.getNodeByPath(axis, path);
	}

	@Override
	public List<Dimension> getRowDimensions() {
		return dimensionDS.getRowDimensions();
	}

	@Override
	public Status getStatus() {
		return dimensionDS.getStatus();
	}

	@Override
	public void init(WorkingDataSet dsBase, List<ColumnInfo> columnInfoList, List<DataColumn> dataSeries) {
		dimensionDS.init(dsBase, columnInfoList, dataSeries);
	}

	@Override
	public void setMaxRows(int maxRows) {
		dimensionDS.setMaxRows(maxRows);
	}

	@Override
	public <T extends AxisTransformation> NodeSorter<T> getNodeSorter(T axisTransform) {
		return dimensionDS.getNodeSorter(axisTransform);
	}

	@Override
	public int[] getPageSizes() {
		// Returns the stored array itself, not a copy. An empty array is returned only when none
		// was set.
		return pageSizes!=null?pageSizes:new int[0];
	}

	@Override
	public void setMeasureDisplayNames(Map<String, String> measureDisplayNames) {
		dimensionDS.setMeasureDisplayNames(measureDisplayNames);	
	}

	@Override
	public boolean isRowLimitExceeded() {
		return dimensionDS.isRowLimitExceeded();
	}

	@Override
	public void setRowLimitExceeded(boolean rowLimitExceeded) {
		dimensionDS.setRowLimitExceeded(rowLimitExceeded);
	}

	@Override
	public boolean hasRows() throws DataSetException {
		return dimensionDS.hasRows();
	}

	@Override
	public IntSetFactory getIntSetFactory() {
		return dimensionDS.getIntSetFactory();
	}

	@Override
	public boolean isHideAllForSingleMember() {
		return dimensionDS.isHideAllForSingleMember();
	}

	@Override
	public void setHideAllForSingleMember(boolean hideAllForSingleMember) {
		dimensionDS.setHideAllForSingleMember(hideAllForSingleMember);
	}

	@Override
	public String getDiscriminatorKey() {
		return dimensionDS.getDiscriminatorKey();
	}

	@Override
	public void setDiscriminatorKey(String columnName) {
		dimensionDS.setDiscriminatorKey(columnName);
	}

	@Override
	public AxisTransformerFactory getAxisTransformerFactory() {
		return dimensionDS.getAxisTransformerFactory();
	}

	@Override
	public void setAxisTransformerFactory(AxisTransformerFactory axisTransformerFactory) {
		dimensionDS.setAxisTransformerFactory(axisTransformerFactory);
	}

	@Override
	public int getAxisNodeLimit() {
		return dimensionDS.getAxisNodeLimit(); 
	}

	@Override
	public void setAxisNodeLimit(int nodeLimit) {
		dimensionDS.setAxisNodeLimit(nodeLimit);
	}
	
	public int getOffset(AxisName axisName) {
		// Throws NullPointerException if offsets is null, and ArrayIndexOutOfBoundsException if
		// the array is shorter than the axis ordinal plus one.
		return offsets[axisName.ordinal()];
	}
	
	public int getPageSize(AxisName axisName) {
		// Same indexing and bounds as getOffset.
		return pageSizes[axisName.ordinal()];
	}

	public int[] getOffsets() {
		return offsets;
	}

	public void setOffsets(int[] offsets) {
		// Trees already returned keep their factory's old offset until getAxisRootNode writes the
		// new one into it.
		this.offsets = offsets;
	}

	public void setPageSizes(int[] pageSizes) {
		this.pageSizes = pageSizes;
	}
	
	/**
	 * Computed on each call from the current offset and page size, and stored in limits. The limit
	 * is the end index of the page, e.g. offset 20 and page size 10 give 30. A negative offset or
	 * page size means no paging, giving Integer.MAX_VALUE.
	 */
	public int getLimit(AxisName axisName) {
		int offset = getOffset(axisName);
		int pageSize =  getPageSize(axisName);							
		// Adding in long avoids int overflow. Offset 5 and page size Integer.MAX_VALUE sum to
		// 2147483652, which Math.min clamps to Integer.MAX_VALUE. A page size of 0 gives a limit
		// equal to the offset, which is an empty page.
		Integer limit = (offset >= 0 && pageSize >= 0) ? (int) Math.min((long) offset + pageSize, Integer.MAX_VALUE) : Integer.MAX_VALUE;
		limits.put(axisName, limit);			
		return limits.get(axisName);		
	}	
	
		
	/**
	 * Non-static, so its constructor reads this data set's current offset and limit for the
	 * builder's axis. The same factory instance is attached to the root and to every node made by
	 * createNode, so a later change to its offset or limit changes paging for all of them at once.
	 */
	private class TreeNodeWithPagedIteratorBuilder extends BaseTreeNodeBuilder {
		
		PaginatedTreeNodeIteratorFactory nodeIteratorFactory;
				
		public TreeNodeWithPagedIteratorBuilder(QueryAxis queryAxis, IntSetFactory intSetFactory) {
			super(queryAxis, intSetFactory);			
			AxisName axisName = getAxis().getAxisName();
			nodeIteratorFactory = new PaginatedTreeNodeIteratorFactory(PagedMultidimensionalDataset.this.getOffset(axisName),
					PagedMultidimensionalDataset.this.getLimit(axisName));
		}		
		
		@Override
		public TreeNode createRootNode(List<Dimension> dimensions, String dateField, String queryType) {
			// The tree returned by the superclass is indexed before being handed back, so callers
			// receive it with NodeRanges already set.
			TreeNode rootNode = super.createRootNode(dimensions, dateField, queryType);
			rootNode.setCustomIteratorFactory(nodeIteratorFactory);				
			return indexTree(rootNode);					
		}

		@Override
		public TreeNode createNode(TreeNode parent, DimensionMember member) {
			TreeNode node = super.createNode(parent, member);			
			node.setCustomIteratorFactory(nodeIteratorFactory);			
			return node;		
		}

		// assigns leaf ids and node ranges to every node of the tree
		private TreeNode indexTree(TreeNode rootNode) {			
		    // A one-element array lets the anonymous visitor increment the counter, because a
		    // captured local int must be effectively final.
		    final int[] leafNodeCount = {0};			
							
			TreeNode walkRoot = TreeNodeFactory.newRootTreeNodeImpl(rootNode.getMember());

			// addNodeAttribute reads each child's range when it visits a parent, so this relies on
			// walk visiting children before their parent.
			rootNode.walk(new TreeNode.TreeNodeVisitor() {
				@Override
				public void visit(TreeNode node) {
					addNodeAttribute(node, leafNodeCount);
				}
				
			}, walkRoot);

			
			return rootNode;		
		}

		/**
		 * Unlike addNodeAttributes in the outer class, this gives each leaf an id equal to its
		 * leaf index and sets no node name. A parent's range runs from the lower index of the
		 * first child to the upper index of the last, taken from positions 0 and 1 of
		 * getFirstAndLastChildrenOrdered.
		 */
		private void addNodeAttribute(TreeNode node, int[] leafNodeCount) {		
			NodeAttributesImpl nodeAtt = new NodeAttributesImpl();
			if (!node.getChildren().isEmpty()) {
				nodeAtt.setLeafNode(false);
				List<TreeNode> orderedListForLevel = node.getFirstAndLastChildrenOrdered();
				int lowerIndex = orderedListForLevel.get(0).getNodeAttributes().getNodeRange().getLowerIndex();
				int upperIndex = orderedListForLevel.get(1).getNodeAttributes().getNodeRange().getUpperIndex();
				nodeAtt.setNodeRange(new NodeRange(lowerIndex, upperIndex));										
			} else {
				nodeAtt.setId(leafNodeCount[0]);
				nodeAtt.setNodeRange(new NodeRange(leafNodeCount[0], leafNodeCount[0]));
				leafNodeCount[0]++;
			}
			
			node.setNodeAttributes(nodeAtt);
		
		}				
		
	}		

	/**
	 * Needs the wrapped set's execution query to be non-null; createTreeNodeBuilder checks this
	 * before calling.
	 */
	public boolean hasTimeBalanceOperation() {
		return ((DimensionDataSetImpl)dimensionDS).getExecutionQuery().containsDateTimeAggregate();
	}
	
}
