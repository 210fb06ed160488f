package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dimengine.axistransform.NodeSorter;
import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;
import com.brirenex.commons.dimengine.axistransform.SortAxisByMeasure;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.jasperserver.api.JSException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.olap4j.Axis;
import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.Position;
import org.olap4j.metadata.Member;

public class Olap4jDimensionDataSet extends DimensionDataSetImpl {

	private static Logger log = LogManager.getLogger(Olap4jDimensionDataSet.class);


	/**
	 * The result of an OLAP query
	 */
	private CellSet cellSet = null;

	/**
	 * Indicates if the current "olap tree" format has been transformed into a
	 * "js tree" format.
	 */
	private TreeNodeFormat treeNodeFormat = TreeNodeFormat.NO_TREENODES;

	private enum TreeNodeFormat {
		NO_TREENODES("NO_TREENODES"), 
		OLAP_FORMAT("OLAP_FORMAT"), 
		JS_FORMAT("JS_FORMAT");

		private String name;

		TreeNodeFormat(String name)
		{
			this.name = name;
		}

		@Override
		public String toString() 
		{
			return name;
		}
	}

	/**
	 * Mapping of row / column axis ( which is an Axis derived from an
	 * OLAP4J cellSet), to a tree root node which holds its tree structure.
	 * These trees are built from the cellSet iteration and then maybe transformed
	 * by certain operations.
	 */
	private Map<Axis, Olap4jTreeNode> treeNodeAxes = new LinkedHashMap<Axis, Olap4jTreeNode>();
	
	
	private Map<Axis, PositionMemberRoot> pmRootsForAxes = new LinkedHashMap<Axis, PositionMemberRoot>();

	private List<Dimension> rowDimensions = new LinkedList<Dimension>();

	private List<Dimension> columnDimensions = new LinkedList<Dimension>();

	private Map<String, Olap4jDimension> dimensionMap = new HashMap<String, Olap4jDimension>();

	/**
	 * Maps each axis to the number of members in its positions.
	 */
	private Map<Axis, Integer> axisPositionMemberCount = new LinkedHashMap<Axis, Integer>();

	/**
	 * Maps the axis to the maximum ancestor depth of each of the dimensions
	 * associated with that axis.
	 */
	private Map<Axis, List<Integer>> axisPositionMember_maxLevelCount = new LinkedHashMap<Axis, List<Integer>>();
	
	private Map<String, Set<String>> hiddenLevelMap = new HashMap<String, Set<String>>();

	
	/**
	 * Thread local cache of the number of levels per hierarchy, so the
	 * hierarchy does not have to be asked each time.
	 */
	private static final ThreadLocal<Map<String, Integer>> cacheLevelsSizePerHierarchy = new ThreadLocal<Map<String, Integer>>() {
        @Override
        protected Map<String, Integer> initialValue() {
                return new HashMap<String, Integer>();
        }
	};
	
	
	
	public Olap4jDimensionDataSet() {
	}

	/**
	 * Calling this does nothing.
	 */

	public void init() {
	}
	
	
	
	@Override
	public DimensionDataSet.Status getStatus() {
	    // setCellSet must have been called first.
	    if(cellSet == null) {
	        throw new RuntimeException("getStatus() called with no cellSet");
	        
	    }
	    // The only special status supported is EMPTY_RESULT_AXIS:
	    // a non-filter axis with zero positions
	    
	    for (CellSetAxis axis : cellSet.getAxes()) {
	        // Only non-filter axes count; positions on the filter axis do not affect the status.
	        if(axis.getAxisOrdinal().equals(Axis.FILTER)) {
	            continue;
	        }
	        if(axis.getPositionCount() == 0) {
	            return Status.EMPTY_RESULT_AXIS;
	        }
	    }
	    
	    return Status.OK;
	    
	}


	public int getColumnDimensionCount() {
		return getDimensionCount(getColumnAxisNode());
	}

	public int getRowDimensionCount() {
		return getDimensionCount(getRowAxisNode());
	}

	int getDimensionCount(TreeNode tree) {
		// olapTrees2JSTrees must have run first.
		if (treeNodeFormat != TreeNodeFormat.JS_FORMAT) {
			throw new RuntimeException(
					"ERROR !  Attempt to get Column Dimension Count before the TreeNodes are in state='" + TreeNodeFormat.JS_FORMAT.toString() +
					"'.  The current state of the TreeNodes is '" + treeNodeFormat.toString() + "'");
		}

		for (Map.Entry<Axis, Olap4jTreeNode> axisTree : treeNodeAxes.entrySet()) {
			if (axisTree.getValue() == tree) {
				return getDimensionCount(axisTree.getKey());
			}
		}
		return 0;
	}

	/**
	 * Get the Dimension from the Dimension Name. Return null if no such
	 * Dimension is found.
	 * 
	 * @param dimName
	 */
	public Olap4jDimension getDimension(String dimName) {
		return dimensionMap.get(dimName);
	}
	
	
	@Override
	public TreeNode getAxisRootNode(AxisName axis) {
		if (axis.equals(AxisName.ROWS)) {
		    return getAxisNode(Axis.ROWS);
		} else if (axis.equals(AxisName.COLUMNS)) {
			return getAxisNode(Axis.COLUMNS);
		} else {
			throw new RuntimeException("Unhandled AxisName '" + axis.toString() + "'");
		}
	}
	
	@Override
	public TreeNode getAxisRootNode(AxisName axisName, TreeNodeBuilder treeNodeBuilder) {
        return getAxisRootNode(axisName);
    }



    /**
     * The axis trees are built here, at once; a second call on the same instance throws from
     * setupNewAxis, because the axis maps are never cleared.
     */
    public void setCellSet(CellSet cellSet) {
		this.cellSet = cellSet;
		cellSet2OlapTrees();
		if ( log.isDebugEnabled()) {
			log.debug(
			    "\n  After cellSet2OlapTrees: \n" );
		    debugAxesPrint();
            debugPositionMemberRootPrint();
		}
	}


	private void debugAxesPrint() {
		if (getColumnAxisNode() != null) { 
			Olap4jTreeNode node = getColumnAxisNode();
			
			String s = node.printTreeNodeLeavesWithLevelsUnordered();

			log.debug( "\n" + s );
			
		} else {
			
			log.debug(
			    "\n  there is no ColumnAxis TreeNode." );
			
		}
		if (getRowAxisNode() != null) {

			Olap4jTreeNode node = getRowAxisNode();
			
			String s = node.printTreeNodeLeavesWithLevelsUnordered();

			log.debug(
			        "\n" + s );

		} else {

			log.debug(
			    "\n  there is no RowAxis TreeNode." );

		}

	}
	
	
	private void debugPositionMemberRootPrint() {
	    for (PositionMemberRoot rootPMR : pmRootsForAxes.values()) {
	        String s = rootPMR.printTreeLeaves();
	        log.debug("\n\n PositionMemberRoot Leaves \n" + s);
	    }
	}

	
	

	private void cellSet2OlapTrees() {
	    cellSet2TreeNode();
	}


	/**
	 * Must follow setCellSet; pads every axis tree so members of one dimension share a depth, then
	 * sets JS_FORMAT.
	 */
	public void olapTrees2JSTrees() {
		levelSetLeafNodes();
		if ( log.isDebugEnabled()) {
			log.debug(
			    "\n  After olapTrees2JSTrees: \n" );
		    debugAxesPrint();
		}

	}

	/**
	 * Gets the axis based on the Axis object. That is
	 * typically either Axis.ROWS or Axis.COLUMNS
	 * 
	 * @param axis
	 */
	public Olap4jTreeNode getAxisNode(Axis axis) {
		return treeNodeAxes.get(axis);
	}

	/**
	 * Gets the Row TreeNode axis (the root of the row TreeNodes). If there are
	 * not row TreeNodes then null will be returned.
	 */
	@Override
	public Olap4jTreeNode getRowAxisNode() {
		return getAxisNode(Axis.ROWS);
	}

	/**
	 * Gets the Column TreeNode axis (the root of the column TreeNodes). If
	 * there are not column TreeNodes then null will be returned.
	 */
	@Override
	public Olap4jTreeNode getColumnAxisNode() {
		return getAxisNode(Axis.COLUMNS);
	}

	/**
	 * Get the full (not paged) row count
	 */
	@Override
	public int getFullRowCount() {
		// One row-tree leaf per row position, all counted without paging.
		return getPositionOrderedRowLeaves().size();
	}

	/**
	 * Gets the ordered leaves of the tree of the given axis, or null if the
	 * axis has no tree.
	 * 
	 * @param axis
	 */
	private List<TreeNode> getPositionOrderedLeaves(Axis axis) {
		Olap4jTreeNode tree = getAxisNode(axis);
		if (tree == null) {
			return null;
		}
		return getOrderedTreeNodeLeaves(tree);
	}

	private List<TreeNode> getPositionOrderedRowLeaves() {
		Olap4jTreeNode tree = getRowAxisNode();
		if (tree == null) {
			return null;
		}
		return getOrderedTreeNodeLeaves(tree);
	}

	private List<TreeNode> getPositionOrderedColumnLeaves() {
		Olap4jTreeNode tree = getColumnAxisNode();
		// An absent column tree gives an empty list.
		return getOrderedTreeNodeLeaves(tree);
	}

	private List<TreeNode> getOrderedTreeNodeLeaves(Olap4jTreeNode tree) {
		if (tree == null) {
			return new ArrayList<TreeNode>();
		}
		return tree.getOrderedTreeNodeLeaves();
	}

	@Override
	public Object getMeasure(TreeNode column, TreeNode row) {
		return getMeasureCell(column, row).getValue();
	};

	@Override
	public Cell getMeasureCell(TreeNode column, TreeNode row) {
		Position colPosition = null;
		Position rowPosition = null;

		if (column != null) {
			Olap4jDimensionMember colMember = (Olap4jDimensionMember) column.getMember();
			colPosition = colMember.getPosition();
		}

		if (row != null) {
			Olap4jDimensionMember rowMember = (Olap4jDimensionMember) row.getMember();
			rowPosition = rowMember.getPosition();
		}
		return getCell(colPosition, rowPosition);
	}

	@Override
	public Object getObject(String name, TreeNode rowNode, TreeNode colNode) {
		return getMeasure(colNode, rowNode);
	}


	/**
	 * Find the Cell in the cached CellSet based on row/column Position
	 * 
	 * @param column
	 * @param row
	 */
	private Cell getCell(Position column, Position row) {
		Cell cell = null;
		// A column position is required. Without a row the cell is looked up by the column
		// coordinate alone; otherwise coordinates go in axis ordinal order, column first.
		if (column == null) {
			return null;
		} else if (row == null) {
			cell = cellSet.getCell(new Position[] { column });
		} else {
			cell = cellSet.getCell(new Position[] { column, row });
		}
		// A position not present in the cell set throws instead of returning null.
		if (cell == null) {
			throw new RuntimeException("Fatal Error, could not look up Measure for Position (column, row): '('" + column
					+ "', '" + row + "')");
		}
		return cell;
	}

	/**
	 * Traverse the cellSet and build, for each axis, a TreeNode tree out of the
	 * position members and their ancestors, together with the
	 * PositionMemberRoot tree of that axis.
	 */
	private void cellSet2TreeNode() {

		List<CellSetAxis> axisList = cellSet.getAxes();
		for (CellSetAxis cellSetAxis : axisList) {


			Axis axis = cellSetAxis.getAxisMetaData().getAxisOrdinal();
			setupNewAxis(axis);

			Olap4jTreeNode rootTreeNode = treeNodeAxes.get(axis);			
			
			PositionMemberRoot rootPMR = pmRootsForAxes.get(axis);
			
			 
			if (log.isDebugEnabled()) {
			    log.debug("\n\n---  cellSet2TreeNode:  BEGIN   processing Axis = '" + axis.name() + "', rootTreeNode='" + rootTreeNode.getKey() + "'\n");
			}

			ListIterator<Position> positionIter = cellSetAxis.iterator();
			while (positionIter.hasNext()) {
				Position currPos = positionIter.next();

				List<org.olap4j.metadata.Member> members = currPos.getMembers();
				int membersSize = members.size();
				// Overwritten on every position, so the stored value is the member count of the
				// last position of the axis.
				axisPositionMemberCount.put(cellSetAxis.getAxisOrdinal(), membersSize);
				
				Olap4jTreeNode currTreeNode = rootTreeNode;
				
				PositionMemberRoot currPMR = rootPMR;
				Olap4jDimensionMember dimMember = rootTreeNode.getMember();

				// memberCount always equals i and is the index of the dimension within the
				// position.
				for (int i = 0, memberCount = 0; i < membersSize; i++, memberCount++) {
					// level depth will be unique within a family
					int queryLevelCount = 0;

					org.olap4j.metadata.Member positionMember = members.get(i);

					List<org.olap4j.metadata.Member> ancestors = positionMember.getAncestorMembers();
					int ancestorsSize = ancestors.size();
					
					// Record the maximum ancestor depth of this dimension
					assertDimensionDepth(axis, memberCount, ancestorsSize);

					
					// Walking from the last ancestor down to index 0 adds nodes from the top of
					// the hierarchy downwards, each a child of the one before. A member with 2
					// ancestors gets nodes at query levels 0 and 1 and its own node at level 2.
					int rootAncestorIndex = ancestorsSize - 1;
					
				
					// take the deepest (at the back of the list) ancestor and move backwards
					// to ancestors[0]
					for (int j = rootAncestorIndex; j >= 0; j--) {
						org.olap4j.metadata.Member currMember = ancestors.get(j);
						//this is where the tree is getting built.
						//note the levels are also consumed here.
						currTreeNode = addChildMember(
						    axis,
							queryLevelCount,
							currTreeNode,
							currMember);
						
						// The root ancestor of each position member starts
						// a new (or reuses an existing) PositionMemberRoot
						if (j == rootAncestorIndex) {
						    // Positions sharing the same top ancestor node reuse its
						    // PositionMemberRoot, so each dimension of a position gets one root,
						    // nested under the root of the previous dimension.
						    currPMR = PositionMemberRoot.newPositionMemberRootMaybe(currPMR, currTreeNode);
						}
						
						currTreeNode.setPositionMemberRoot(currPMR);
						queryLevelCount++;
					}
					
					// add the base member name
					currTreeNode = addChildMember(
					        axis,
						    queryLevelCount,
							currTreeNode, 
							positionMember);
					
					// A member with no ancestors adds no ancestor node, so its own node starts the
					// PositionMemberRoot.
					if (rootAncestorIndex < 0) {
					    currPMR = PositionMemberRoot.newPositionMemberRootMaybe(currPMR, currTreeNode);
					}
					
					currTreeNode.setPositionMemberRoot(currPMR);
					
					dimMember = currTreeNode.getMember();

					// The number of ancestors above the member; levelSetLeafNodes pads by the
					// dimension's maximum depth minus this value.
					dimMember.setPrePadLeafOffset(ancestorsSize);
				}

				// Only the node of the last member of the position holds the Position;
				// getMeasureCell reads it from the leaf it is given.
				dimMember.setPosition(currPos);

			}

		}
		// The ROWS root always exists after this, even for a cell set with only a column axis, so
		// getRowAxisNode does not return null here.
		if (treeNodeAxes.get(Axis.ROWS) == null) {
			setupNewAxis(Axis.ROWS);
		}
		// Levels are not yet padded; getDimensionCount keeps throwing until olapTrees2JSTrees sets
		// JS_FORMAT.
		treeNodeFormat = TreeNodeFormat.OLAP_FORMAT;
		
		//reset thread local cache
		cacheLevelsSizePerHierarchy.get().clear();

	}

	private void setupNewAxis(Axis axis) {
		if (treeNodeAxes.get(axis) != null) {
			throw new JSException("ERROR !  Attempt to initialize a new row '" + axis.name() + "' when there is already an existing one !");
		}
		Olap4jDimension rootDimension = new Olap4jDimension("Root Level NULL at depth = -1");
		Olap4jDimensionMember rootDimensionMember = Olap4jDimensionMember.newOlap4jDimensionMember(DimensionMember.DimensionMemberType.EMPTY_PLACEHOLDER,
				rootDimension, axis.name(), 0, null, "", 0, true);
		
		Olap4jTreeNode rootTreeNode = newTreeNode(null, rootDimensionMember);
		treeNodeAxes.put(axis, rootTreeNode);
		PositionMemberRoot rootPMR = new PositionMemberRoot(null, rootTreeNode);
		pmRootsForAxes.put(axis, rootPMR);
		
		// Starts at 0 so an axis with no positions still has an entry.
		axisPositionMemberCount.put(axis, new Integer(0));
	}

	/**
	 * Add a tree node member based on a constant child TreeNode and its
	 * family-member offset.
	 * 
	 * Returns the child node of currTreeNode where the new family-member was
	 * added; TreeNode => child-node.
	 */
	Olap4jTreeNode addChildMember(Axis axis, int queryLevelCount, Olap4jTreeNode currTreeNode, org.olap4j.metadata.Member member) {

		String memberRawName = member.getName();
		String memberName = member.getCaption();
			
		if(memberName == null) {
			memberName = memberRawName;
		}
		
		// Children are keyed by caption, falling back to the raw name, so two members with the
		// same caption under one parent share a node.
		Olap4jTreeNode existingChild = (Olap4jTreeNode) currTreeNode.getChild(memberName);
		if (existingChild != null) {
			return existingChild;
		}
		// Create a new Dimension (and by implication a Dimension Level also).
		String memberLevelName = member.getLevel().getName();
		// Brackets are dropped from the unique name, for example "[Time].[Fiscal]" becomes
		// "Time.Fiscal"; this name keys dimensionMap, the level cache and the hidden levels.
		String memberHierarchyName = member.getHierarchy().getUniqueName().replaceAll("[\\[\\]]", "");
		
		// A hierarchy with 4 levels has depths 0 to 3, so only a member at depth 3 is marked last.
		boolean last = member.getLevel().getDepth() == getHierarchyLevelsSize(member, memberHierarchyName) - 1;
		
		Olap4jDimension dim = dimensionMap.get(memberHierarchyName);

		if (dim == null) {
			dim = new Olap4jDimension(memberHierarchyName);
			dimensionMap.put(memberHierarchyName, dim);
			// A hierarchy first seen on ROWS becomes a row dimension; one first seen on any other
			// axis goes to the column list.
			if (axis == Axis.ROWS){
				rowDimensions.add(dim);
			} else {
				columnDimensions.add(dim);
			}
		}
		
		
		// Query levels are found by level name together with the query depth, so the same level at
		// different depths gets separate entries.
		Olap4jDimensionQueryLevel ql = dim.getQueryLevel(memberLevelName, queryLevelCount);

		if (ql == null) {
			ql = new Olap4jDimensionQueryLevel(dim, memberLevelName, queryLevelCount, last, isLevelVisible(memberHierarchyName, memberLevelName));
			dim.addQueryLevel(ql);

		}
		Olap4jDimensionMember dimMember = Olap4jDimensionMember.newOlap4jDimensionMember(DimensionMember.DimensionMemberType.SINGLE_VALUE, dim, memberName, memberRawName, 0, null,
				memberLevelName, queryLevelCount, last);

		dimMember.setDimensionQueryLevel(ql);

		Olap4jTreeNode newChild = newTreeNode(currTreeNode, dimMember);

		//add and sort children if measures
		currTreeNode.addChild(newChild);
		// super.getMeasures() is used because this class's own override throws. The children are
		// reordered into measure order only once their count equals the number of measures.
		if("MeasuresLevel".equals(newChild.getMember().getActualName()) && currTreeNode.hasChildren() && currTreeNode.getChildren().size() == super.getMeasures().size()){
			MeasureComparator measureComparator = new MeasureComparator(super.getMeasures());
			Collections.sort(currTreeNode.getChildren(), measureComparator);
		}

		currTreeNode = newChild;

		return currTreeNode;
	}

	private int getHierarchyLevelsSize(org.olap4j.metadata.Member member, String memberHierarchyName){
		//take it from cache if possible
		int hierarchyLevelSize;
		// The cache is static and per thread, shared by every instance on that thread;
		// cellSet2TreeNode clears it after each build.
		if(cacheLevelsSizePerHierarchy.get().get(memberHierarchyName) != null){
			hierarchyLevelSize = cacheLevelsSizePerHierarchy.get().get(memberHierarchyName);
		} else {
			hierarchyLevelSize = member.getHierarchy().getLevels().size();
			cacheLevelsSizePerHierarchy.get().put(memberHierarchyName, hierarchyLevelSize);
		}
		return hierarchyLevelSize;
			
	}
	
	class MeasureComparator implements Comparator<TreeNode>{
		
		List<ColumnInfo> measures;
		
		public MeasureComparator(List<ColumnInfo> measures){
			this.measures = measures;
		}
		
		@Override
		public int compare(TreeNode node1, TreeNode node2) {
			int index1 = getMeasureIndex(node1);
			int index2 = getMeasureIndex(node2);
			return index1 - index2;
		}
		
		int getMeasureIndex(TreeNode node){
			int i =0;
			for (ColumnInfo columnInfo : measures) {
				if(node.getMember().getName().equals(columnInfo.getName())){
					return i;
				}
				++i;
			}
			// A node whose name matches no measure gets -1 and sorts before all known measures.
			return -1;
		}
	}

	/**
	 * Grows the list with zeros up to dimIndex and keeps the maximum. With an empty list, dimIndex
	 * 2 and depth 3 give [0, 0, 3].
	 */
	public void assertDimensionDepth(Axis axis, int dimIndex, int depth) {


		List<Integer> depthsForAxis = axisPositionMember_maxLevelCount.get(axis);
		if (depthsForAxis == null) {
			// Make each entry of this list correspond to a particular axis
			// depth
			depthsForAxis = new ArrayList<Integer>();
			axisPositionMember_maxLevelCount.put(axis, depthsForAxis);
		}
		while(depthsForAxis.size() <= dimIndex) {
		    depthsForAxis.add(0);
		}
		if (depth > depthsForAxis.get(dimIndex)) {
			depthsForAxis.set(dimIndex, depth);
		}

	}

	public void setHiddenLevel(String dimensionName, String levelName){
		Set hiddenLevelSet = hiddenLevelMap.get(dimensionName);
		if(hiddenLevelSet == null){
			hiddenLevelSet = new HashSet<String>(); 
			hiddenLevelSet.add(levelName);
			hiddenLevelMap.put(dimensionName, hiddenLevelSet);
		} else {
			hiddenLevelSet.add(levelName);
		}
	}

	public boolean isLevelVisible(String dimensionName, String levelName){
		Set hiddenLevelSet = hiddenLevelMap.get(dimensionName);
		if(hiddenLevelSet != null && hiddenLevelSet.contains(levelName)){
			return false;
		}
		
		// A hidden level may also be registered as levelName[dimensionName], for example
		// "Year[Time]".
		String uniqueName = levelName + "[" + dimensionName + "]";
		if(hiddenLevelSet != null && hiddenLevelSet.contains(uniqueName)){
			return false;
		}
	
		return true;
	}

	
	
	/**
	 * The number of depth entries, which is the member count of the widest position seen on the
	 * axis.
	 */
	private int getDimensionCount(Axis axis) {
		if (axisPositionMember_maxLevelCount.get(axis) == null) {
			return 0;
		}
		return axisPositionMember_maxLevelCount.get(axis).size();
	}
	
	@Override
    public int getDimensionDepth(AxisName axisName, int dimIndex) {
        switch(axisName) {
        case ROWS:
            return getDimensionDepth(Axis.ROWS, dimIndex);
        case COLUMNS:
            return getDimensionDepth(Axis.COLUMNS, dimIndex);
        }
        throw new RuntimeException("unhandled AxisName type '" + axisName.toString() + "'");
    }

	/**
	 * Returns the maximum depth recorded for the dimension at dimIndex of the
	 * axis, or 0 if none was recorded.
	 * 
	 * @param axis
	 * @param dimIndex
	 */
	private int getDimensionDepth(Axis axis, int dimIndex) {
		List<Integer> depthsForAxis = axisPositionMember_maxLevelCount.get(axis);
		
		if (depthsForAxis != null && depthsForAxis.size() > dimIndex) {
			return depthsForAxis.get(dimIndex);
		} else {
			 return 0;
		}
	}

	/**
	 * Checks the node, then each ancestor up to the root; throws if none has the name.
	 */
	TreeNode findNodeNamed(String name, Olap4jTreeNode child) {
		if (child.getName().equals(name)) {
			return child;
		}
		TreeNode parent = child.getParent();
		if (parent.getName().equals(name)) {
			return parent;
		}
		while (parent != null) {
			if (parent.getName().equals(name)) {
				return parent;
			}
			parent = parent.getParent();
		}
		throw new RuntimeException("Error !  could not find TreeNode parent with name='" + name + "'");
	}

	/**
	 * For every dimension of every axis, scan the leaves of the axis tree and
	 * pad the position members that are shallower than the deepest member of
	 * that dimension with "Parent" / placeholder TreeNodes, so all members of
	 * a dimension end up at the same depth.
	 */
	private void levelSetLeafNodes() {
		for (Axis axis : treeNodeAxes.keySet()) {
			// Leaves are fetched again for every dimension because the padding of the previous
			// pass changes the tree.
			for (int j = 0; j < getDimensionCount(axis); j++) {
				List<TreeNode> leaves = getPositionOrderedLeaves(axis);
				for (TreeNode l : leaves) {
					Olap4jTreeNode leaf = (Olap4jTreeNode) l;
					Olap4jTreeNode pMemberLeaf = leaf;
					String nextPositionMemberRootName = null;
					// The last dimension is padded at the leaf itself; inner dimensions are padded
					// at the deepest node of that dimension on the leaf's path.
					boolean outerPositionMember = j == getDimensionCount(axis) - 1;
					
					// if leaf is the outer pos member then stay at the leaf
					if(!outerPositionMember) {
						// Root PositionMemberRoots have ordinal -1 and the first dimension 0, so
						// depth j + 1 is the root of the next dimension; its parent node is the
						// last node of dimension j.
						Olap4jTreeNode nextPositionMemberRootNode = PositionMemberRoot.rootPositionMemberTreeNodeBackwardsAtDepth(leaf, j + 1);
	
						nextPositionMemberRootName = nextPositionMemberRootNode.getName();
						pMemberLeaf = nextPositionMemberRootNode.getParent();
		
						// This should not happen !
						if (pMemberLeaf == null) {
							throw new RuntimeException(
									"Fatal Error !  we could not find the Position Member root (which would be the parent of the TreeNode named='"
											+ nextPositionMemberRootName + "'. in the leaf node path ending in name='" + leaf.getDebugName(true) + "'" 
											+ " in axis " + axis.name() + "\n");
						}
					}

					// Many leaves reach the same node; the flag makes it padded only once, which
					// also keeps a second run of olapTrees2JSTrees from padding again.
					if (!pMemberLeaf.isRightJustifiedForJS()) {
						Olap4jDimensionMember dm = pMemberLeaf.getMember();
						int prePadPosition = dm.getPrePadLeafOffset();

						int padDepth = getDimensionDepth(axis, j);
						// With a maximum depth of 3 and a member with 1 ancestor, 2 pad nodes are
						// inserted above it.
						if (prePadPosition < padDepth) {
							// Push the tree at this leaf back
							padTreeNode(pMemberLeaf, padDepth - prePadPosition, nextPositionMemberRootName, outerPositionMember);
						}
						pMemberLeaf.setRightJustifiedForJS(true);
					}
				}
			}
			Olap4jTreeNode axisNode = getAxisNode(axis);
			axisNode.resetLevels();
		}
		treeNodeFormat = TreeNodeFormat.JS_FORMAT;
	}
	
	
	/**
	 * Pad the tree with empty tree nodes between the parent of nodeToPushOut
	 * and nodeToPushOut. The first pad is a "Parent" node and nodeToPushOut
	 * becomes its "All" member.
	 * 
	 * nodeToPushOut - the tree node that is to be assigned to "All"
	 */
	Olap4jTreeNode padTreeNode( Olap4jTreeNode nodeToPushOut, int offset, String nextPositionMemberRootName, boolean outerPositionMember) {

		// No padding needed; the tree is left unchanged.
		if (offset <= 0) {
			return nodeToPushOut;
		}

		Olap4jTreeNode parent = nodeToPushOut.getParent();
		TreeNode rootParent = parent;
		// detach the node from its parent
		if (!parent.removeChild(nodeToPushOut)) {
			throw new RuntimeException("Error !  Failed to remove child '" + nodeToPushOut.getName() + "' from tree !");
		}

		Olap4jTreeNode firstTreeNodePad = null;
		// Builds the chain parent, PARENT pad, placeholder pads, then nodeToPushOut. With offset 2
		// that is one PARENT and one placeholder.
		for (int i = 0; i < offset; i++) {

			DimensionMember.DimensionMemberType dmType = DimensionMember.DimensionMemberType.EMPTY_PLACEHOLDER;

			// The first pad is a "Parent" node; the TreeNode nodeToPushOut
			// becomes the 'ALL' node of it.
			if (i == 0) {
				dmType = DimensionMember.DimensionMemberType.PARENT;
			}

			// Use existing TreeNodes
			Olap4jTreeNode newParent = linkNewPadTreeNodeMaybe(parent, nodeToPushOut, i, dmType);
			if (dmType == DimensionMember.DimensionMemberType.PARENT) {
				handleFirstParentPad(newParent, nodeToPushOut);
				firstTreeNodePad = newParent;
			}

			parent = newParent;

		}

		// Add the last waypoint as the offset node
		parent.addChild(nodeToPushOut);

		// Iterate child nodes and ensure they are rooted properly
		List<TreeNode> childrenOfNodeToPushOut = nodeToPushOut.getChildren();
		// Children that start a next-dimension PositionMemberRoot stay under nodeToPushOut; the
		// remaining children move under the PARENT pad. offset is above 0 here, so
		// firstTreeNodePad is set.
		nodeToPushOut.resetChildren();
		for(TreeNode originalC: childrenOfNodeToPushOut) {
			Olap4jTreeNode originalChild = (Olap4jTreeNode) originalC;
			if(nodeToPushOut.getPositionMemberRoot().hasPositionMemberRootChild(originalChild)) {
				nodeToPushOut.addChild(originalChild);
			} else {
				firstTreeNodePad.addChild(originalChild);
			}
		}

		return firstTreeNodePad;
	}
	
	
	/**
	 * Check the parent to see if it already has a pad TreeNode (ie "All"/"Parent" TreeNode)
	 * of the given type and offset for nodeToPushOut; otherwise create one and add it
	 * to the parent.
	 * 
	 * @param currParent
	 * @param nodeToPushOut
	 * @param offset
	 * @param dmType
	 */
	private Olap4jTreeNode linkNewPadTreeNodeMaybe(Olap4jTreeNode currParent, Olap4jTreeNode nodeToPushOut, int offset, DimensionMember.DimensionMemberType dmType) {
		// The pad name is built from type, pushed node name and index, so a second pushed node
		// with the same name at the same index reuses the existing pad.
		String allPadName = Olap4jDimensionMember.createDebugName(dmType, nodeToPushOut.getName(), offset);
		TreeNode newParent = currParent.getChild(allPadName);
		if(newParent == null) {
			newParent = newPadTreeNode(dmType, currParent, nodeToPushOut.getName(), offset);
			currParent.addChild(newParent);
		}
		return  (Olap4jTreeNode) newParent;
		
	}

	private void handleFirstParentPad(Olap4jTreeNode parent, Olap4jTreeNode nodeToPushOut) {
		// Make nodeToPushOut the 'All' TreeNode of the parent pad
		((Olap4jParentDimensionMember) parent.getMember()).setAllTreeNode(nodeToPushOut);

		//
		// Generate the 'All' Dimension and hence the 'All' member
		//

		DimensionMember.DimensionMemberType dmTypeAll = DimensionMember.DimensionMemberType.ALL;

		// The pushed node becomes the All member of the new PARENT pad and keeps its Position, so
		// measure lookups through it still resolve.
		Olap4jDimension newAllDim = Olap4jDimension.newJSDimension(nodeToPushOut.getName());
		String actualLevelName = nodeToPushOut.getMember().getActualName();

		Olap4jAllDimensionMember newAllDm = (Olap4jAllDimensionMember)Olap4jDimensionMember.newOlap4jDimensionMember(dmTypeAll, newAllDim, nodeToPushOut.getName(), 0, null, actualLevelName, 0, false);

		
		// The 'all' member keeps the position of the original member
		Position pos = nodeToPushOut.getMember().getPosition();
		newAllDm.setPosition(pos);
		newAllDm.setReferencingTreeNode(parent);

		nodeToPushOut.setDimensionMember(newAllDm);

	}

	private Olap4jTreeNode newTreeNode(Olap4jTreeNode parent, Olap4jDimensionMember dm) {
		return new Olap4jTreeNode(parent, dm);
	}

	Olap4jTreeNode newPadTreeNode(DimensionMember.DimensionMemberType dmType, Olap4jTreeNode parent, String rootName, int depth) {
		Olap4jDimension dim = Olap4jDimension.newJSDimension(rootName);
		// the depth is passed along so the pads of different depths stay distinct
		Olap4jDimensionMember dm = Olap4jDimensionMember.newOlap4jDimensionMember(dmType, dim, rootName, depth, null, "", 0, false);
		// The pad takes its parent's PositionMemberRoot, so it stays within the same dimension.
		Olap4jTreeNode node = newTreeNode(parent, dm);



		// keep its PositionMemberRoot
		node.setPositionMemberRoot(parent.getPositionMemberRoot());
		return node;
	}
	
	
	
	@Override
    public ColumnInfo getMeasure(int index) {
        return super.getMeasures().get(index);
    }
	
	@Override
    public List<Dimension> getColumnDimensions() {
	    return columnDimensions;
	}

	@Override
    public List<Dimension> getRowDimensions() {
	    return rowDimensions;
	}

	@Override
    public void setFilter(Expression filter) {
	    throw new RuntimeException("method not supported.");
	}

	@Override
    public Dimension getColumnDimension(int i) {
        throw new RuntimeException("method not supported.");
    }

	@Override
    public IntSet getFilterBitSet() {
        throw new RuntimeException("method not supported.");
    }

    @Override
    public List<ColumnInfo> getMeasures() {
        throw new RuntimeException("method not supported.");
    }
    
    @Override
    public Dimension getRowDimension(int i) {
        throw new RuntimeException("method not supported.");
    }
    
    public void setColumnAxisSorter(Comparator<TreeNode> columnAxisSorter) {
        throw new RuntimeException("method not supported.");
    }
    
    @Override
    public void addMeasure(String name, String expr, String type) {
        super.addMeasure(name, expr, type, null, null);
    }

    @Override
    public Object getAggregateValue(String exprString, String type, TreeNode node) {
        throw new RuntimeException("method not supported.");
        
    }

    @Override
    public Object getAggregateValue(String exprString, String type, TreeNode rowNode, TreeNode colNode) {
        throw new RuntimeException("method not supported.");
    }

    @Override
    public ColumnInfo getMeasure(String name) {
        throw new RuntimeException("method not supported.");
    }
    
    public static class PositionMemberRoot {
        private PositionMemberRoot parent;
        private int ordinal = -1;
        private Olap4jTreeNode treeNode;
        private int maxMemberDepth = 0;

        private List<PositionMemberRoot> children;
        private Map<TreeNode, List<PositionMemberRoot>> childrenByTreeNode; 
                
        /**
         * The ordinal is the parent's plus one; the tree root has -1, so the first dimension's
         * roots get 0.
         */
        public PositionMemberRoot(PositionMemberRoot parent, Olap4jTreeNode treeNode) {
            this.treeNode = treeNode;
            treeNode.setPositionMemberRoot(this);
            
            if(parent != null) {
                this.parent = parent;
                ordinal = parent.getOrdinal() + 1;
                parent.addChild(this);
            } else {
                //tree root
                ordinal = -1;
            }
            
        }

        int getOrdinal() {
            return ordinal;
        }
        
        void setOrdinal(int ordinal) {
            this.ordinal = ordinal;
        }
        
        String getTreeNodeKey() {
            return treeNode.getKey();
        }
        
        void addChild(PositionMemberRoot pmr) {
            if(children == null) {
                children = new ArrayList<PositionMemberRoot>();
                childrenByTreeNode = new HashMap<TreeNode, List<PositionMemberRoot>>();
            }
            // Every root created for a TreeNode is kept, but getChild returns only the first.
            if(childrenByTreeNode.get(pmr.getTreeNode()) == null) {
                childrenByTreeNode.put(pmr.getTreeNode(), new ArrayList<PositionMemberRoot>());
            }
            childrenByTreeNode.get(pmr.getTreeNode()).add(pmr);
            children.add(pmr);
        }
        
        
        /**
         * Returns the first child PositionMemberRoot created for the given
         * TreeNode, or null if there is none.
         * 
         * @param treeNode
         */
        PositionMemberRoot getChild(TreeNode treeNode) {
            if(childrenByTreeNode != null && childrenByTreeNode.get(treeNode) != null) {
                return childrenByTreeNode.get(treeNode).get(0);
            } else {
                return null;
            }
        }
        
        boolean hasPositionMemberRootChild(TreeNode treeNode) {
            return getChild(treeNode) != null;
        }

        List<PositionMemberRoot> getChildren() {
            return children;
        }

        
        PositionMemberRoot getParent() {
            return parent;
        }
        
        TreeNode getTreeNode() {
            return treeNode;
        }
        
        @Override
        public String toString() {
            return getTreeNodeKey() + "(" + getOrdinal() + ")-" + this.hashCode();
        }

        public String printTreeLeaves() {
            StringBuilder resultSB = new StringBuilder();

            StringBuilder inputSB = new StringBuilder();
            
            printTreeLeavesWalk(inputSB,  resultSB);
            
            return resultSB.toString();
        }
             
        private void printTreeLeavesWalk(StringBuilder inputSB, StringBuilder resultSB) {
            String root = toString();

            inputSB.append(".").append(root);
            
            List<PositionMemberRoot> c = getChildren();
            if (c == null || c.isEmpty()) {
                resultSB.append(inputSB);
                // The end of the road !
                resultSB.append("\n");
            } else {
                // Each child restarts from this node's label alone, so a printed line holds only
                // the leaf's parent and the leaf.
                for(PositionMemberRoot pmr : children) {
                    inputSB = new StringBuilder(root);
                    pmr.printTreeLeavesWalk(inputSB, resultSB);
                }
            }
        }

        
        public static PositionMemberRoot newPositionMemberRootMaybe(PositionMemberRoot parent, Olap4jTreeNode treeNode) {
            // Reuses the first root already registered for this node, so positions sharing a
            // prefix share roots.
            if(parent.hasPositionMemberRootChild(treeNode)) {
                return parent.getChild(treeNode);
            } else {
                return new PositionMemberRoot(parent, treeNode);
            }
        }
        
        
        /**
         * Walks up the PositionMemberRoot ancestors of the leaf until the given
         * depth is reached and returns the TreeNode of that PositionMemberRoot.
         * 
         * @param leaf
         * @param depth
         */
        static Olap4jTreeNode rootPositionMemberTreeNodeBackwardsAtDepth(Olap4jTreeNode leaf, int depth) {
            if(depth < 0) {
                throw new JSException("Error !  arg depth='" + depth + ", this arg value must be >= 0");
            }  
            PositionMemberRoot leafPMR = leaf.getPositionMemberRoot();
            int currDepth = leafPMR.getOrdinal();
            // depth must lie between 0 and the ordinal of the leaf's PositionMemberRoot.
            if(depth  > currDepth) {
                throw new JSException("Error !  attempt to find a rootPositionMember Tree at depth=" + depth + " which is greater than the depth of the input TreeNode="
                        + currDepth);
            }
            
            PositionMemberRoot currPMR = leafPMR;
            while(currDepth > depth) {
                currPMR = currPMR.getParent();
                currDepth = currPMR.getOrdinal();
            }
            return (Olap4jTreeNode) currPMR.getTreeNode();
        }
        
    }
   
    
    @Override
    public <T extends AxisTransformation> NodeSorter<T> getNodeSorter(T xform) {
        if(xform instanceof SortAxisByMeasure) {
            // Cast through the raw NodeSorter because the concrete sorter's type argument cannot
            // be matched to T.
            return (NodeSorter<T>)(NodeSorter)new OlapAxisSorter((SortAxisByMeasure)xform, this);
        } else if(xform instanceof SortAxisByHeader) {
            return (NodeSorter<T>)(NodeSorter)new OlapAxisHeaderSorter((SortAxisByHeader)xform, this);
        } else {
            throw new RuntimeException("getNodeSorter() got called with AxisTransformation of unsupported type: " + xform.getClass().getName());
        }
    }

    @Override
    public void setMeasureDisplayNames(Map<String, String> measureLabelsMap) {}

}
