/*
 * Builds navigable trees from an olap4j CellSet and looks up cell values by tree node. setCellSet
 * walks every position of each axis and turns each position's members, together with their
 * ancestors, into a path of Olap4jTreeNode children under a per-axis root. At the same time it
 * builds a parallel PositionMemberRoot tree that marks the node where each member of a position
 * begins. olapTrees2JSTrees then pads shallow members with placeholder nodes so every dimension's
 * members sit at a common depth, which moves the state from OLAP_FORMAT to JS_FORMAT. Measure
 * lookups go from a tree node's member to the olap4j Position stored on it, then into the CellSet.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.jasperserver.api.JSException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.olap4j.Axis;
import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.Position;
import org.olap4j.metadata.Member;
import org.springframework.context.i18n.LocaleContextHolder;

public class Olap4jDimensionDataSet extends DimensionDataSetImpl {

    private static Logger log = Logger.getLogger(Olap4jDimensionDataSet.class);

    /**
     * Source result set; null until setCellSet runs, and getStatus refuses to work without it.
     */
    private CellSet cellSet = null;
	/**
	 * Tracks how far the trees have been transformed: NO_TREENODES at first, OLAP_FORMAT after
	 * setCellSet, JS_FORMAT after olapTrees2JSTrees. getDimensionCount(TreeNode) checks it.
	 */
	private TreeNodeFormat treeNodeFormat = TreeNodeFormat.NO_TREENODES;
    /**
     * One root tree node per axis, keyed by olap4j Axis. setupNewAxis fills it, and a second entry
     * for the same axis is rejected.
     */
    private Map<Axis, Olap4jTreeNode> treeNodeAxes = new LinkedHashMap<Axis, Olap4jTreeNode>();
    /**
     * Root of the PositionMemberRoot tree for each axis, with ordinal -1. Its descendants mark
     * where each dimension of a position begins in the matching tree.
     */
    private Map<Axis, PositionMemberRoot> pmRootsForAxes = new LinkedHashMap<Axis, PositionMemberRoot>();
    /**
     * Hierarchies first seen on the ROWS axis go here. Those first seen on any other axis go into
     * columnDimensions.
     */
    private List<Olap4jDimension> rowDimensions = new LinkedList<Olap4jDimension>();
    private List<Olap4jDimension> columnDimensions = new LinkedList<Olap4jDimension>();
    /**
     * Keyed by hierarchy unique name with square brackets removed, so both addChildMember and
     * getDimension must use that stripped form.
     */
    private Map<String, Olap4jDimension> dimensionMap = new HashMap<String, Olap4jDimension>();
    /**
     * Holds the member count of the last position processed on each axis, overwritten position by
     * position. setupNewAxis starts it at 0.
     */
    private Map<Axis, Integer> axisPositionMemberCount = new LinkedHashMap<Axis, Integer>();
    /**
     * For each axis, a list indexed by the member's place within a position, whose value is the
     * largest ancestor count seen for that place. The list size is the axis's dimension count, and
     * each value is the depth that padding aligns to.
     */
    private Map<Axis, List<Integer>> axisPositionMember_maxLevelCount = new LinkedHashMap<Axis, List<Integer>>();
    /**
     * Level names to hide, keyed by stripped hierarchy name. Only consulted when a query level is
     * first created, so entries must be added before setCellSet.
     */
    private Map<String, Set<String>> hiddenLevelMap = new HashMap<String, Set<String>>();

    /**
     * String form equals the constant's name; it is used only in error text.
     */
    private enum TreeNodeFormat {
        NO_TREENODES("NO_TREENODES"),
        OLAP_FORMAT("OLAP_FORMAT"),
        JS_FORMAT("JS_FORMAT");

        private String name;

        TreeNodeFormat(String name){
            this.name = name;
        }

        @Override
        public String toString(){
            return name;
        }
    }

    public void init(){
    }


    // this implementation is not checking values below the Axis level.
    @Override
    public Status getStatus() {
        // Only a null cellSet throws; the check does not look at cells, only at axis sizes.
        if (cellSet == null)
            throw new RuntimeException("getStatus() called with no cellSet");

        // check for empty row and column axes
        for (CellSetAxis axis : cellSet.getAxes()) {
            if (axis.getAxisOrdinal().equals(Axis.FILTER))
                continue; // skip filter axis
            // A single empty non-filter axis is enough to report EMPTY_RESULT_AXIS, whatever the
            // other axes hold.
            if (axis.getPositionCount() == 0)
                return Status.EMPTY_RESULT_AXIS;
        }

        return Status.OK;
    }

    public int getColumnDimensionCount(){
        return getDimensionCount(getColumnAxisNode());
    }

    public int getRowDimensionCount(){
       return getDimensionCount(getRowAxisNode());
    }

    /**
     * Requires olapTrees2JSTrees to have run first, otherwise it throws with the current format in
     * the message.
     */
    int getDimensionCount(TreeNode tree){

    	if( this.treeNodeFormat != TreeNodeFormat.JS_FORMAT)
    		throw new RuntimeException("ERROR !  Attempt to get Column Dimension Count before the TreeNodes are in state='" +
    				TreeNodeFormat.JS_FORMAT.toString() + "'.  " +
    						"The current state of the TreeNodes is '"+ treeNodeFormat.toString()+ "'");

        int count = 0;
        return count;
    }


    /**
     * Throws unconditionally, as do the other positional dimension accessors and the filter and
     * measure-list overrides below.
     */
    @Override
    public Dimension getColumnDimension(int i) {
        throw new RuntimeException("method not supported.");
    }

    @Override
    public Dimension getRowDimension(int i) {
        throw new RuntimeException("method not supported.");
    }

    @Override
    public List<Dimension> getRowDimensions() {
        throw new RuntimeException("method not supported.");
    }

    @Override
    public List<Dimension> getColumnDimensions() {
        throw new RuntimeException("method not supported.");
    }

    @Override
    public void setFilter(Expression snapshotFilter) {
        throw new RuntimeException("method not supported.");
    }

    @Override
    public BitSet getFilterBitSet() {
        throw new RuntimeException("method not supported.");
    }

    @Override
    public List<ColumnInfo> getMeasures() {
        throw new RuntimeException("method not supported.");
    }

    @Override
    public void addMeasure(String name, String expr, String type) {
        super.addMeasure(name, expr, type);
    }

    /**
     * Reads the inherited measure list directly, so an out-of-range index fails with List.get's
     * IndexOutOfBoundsException.
     */
    @Override
    public ColumnInfo getMeasure(int index) {
        return super.getMeasures().get(index);
    }

    @Override
    public Object getAggregateValue(String exprString, String type, TreeNode node) {
        throw new RuntimeException("method not supported.");
    }

    @Override
    public ColumnInfo getMeasure(String name) {
        throw new RuntimeException("method not supported.");
    }
    
    /**
     * Expects the bracket-free hierarchy name, e.g. "Time.Fiscal" rather than "[Time].[Fiscal]";
     * it returns null for unknown names.
     */
    public Olap4jDimension getDimension(String dimName){
        return dimensionMap.get(dimName);
    }


   
    /**
     * Maps the public AxisName onto the olap4j axis. Any axis other than ROWS and COLUMNS throws.
     */
    @Override
    public TreeNode getAxisRootNode(AxisName axis){
   	  if(axis.equals(AxisName.ROWS))
   		  return getAxisNode(Axis.ROWS);
   	  else if(axis.equals(AxisName.COLUMNS))
   		  return getAxisNode(Axis.COLUMNS);
   	  else 
   		throw new RuntimeException("Unhandled AxisName '"+ axis.toString() + "'");
     }

    /**
     * Builds the trees immediately, so the instance can take only one cell set: a second call
     * reaches setupNewAxis for an axis that already exists and throws JSException. Hidden levels
     * and measures should be registered before this call.
     */
    public void setCellSet(CellSet cellSet) {
        this.cellSet = cellSet;
        cellSet2OlapTrees();
        if(log.isDebugEnabled()){
            log.debug("\n  After cellSet2OlapTrees: \n");
            debugAxesPrint();
            debugPositionMemberRootPrint();
        }

    }
    
    private void debugAxesPrint(){

        if( getColumnAxisNode() != null ){
            Olap4jTreeNode node = getColumnAxisNode();
	    String s = node.printTreeNodeLeavesWithLevelsUnordered();
            log.debug("\n" + s);
        } else {
            log.debug("\n  there is no ColumnAxis TreeNode.");
        }

        if( getRowAxisNode() != null ){
            Olap4jTreeNode node = getRowAxisNode();
	    String s = node.printTreeNodeLeavesWithLevelsUnordered();
            log.debug("\n" + s);
        } else {
            log.debug("\n  there is no RowAxis TreeNode.");
        }
           

   }

   private void debugPositionMemberRootPrint(){

        for(PositionMemberRoot rootPMR : pmRootsForAxes.values()){
           String s = rootPMR.printTreeLeaves();
           log.debug("\n\n PositionMemberRoot Leaves \n" + s);

       }

   }

    private void cellSet2OlapTrees(){
        cellSet2TreeNode();

    }

    /**
     * Pads the trees into JS_FORMAT. Call it after setCellSet, since it relies on the depths and
     * PositionMemberRoot links recorded there.
     */
    public void olapTrees2JSTrees(){
        levelSetLeafNodes();
        if(log.isDebugEnabled()){
            log.debug("\n  After olapTrees2JSTrees: \n");
            debugAxesPrint();
        }
    }

	/**
	 * Reattaches the current sorter from sortingState on every lookup of ROWS or COLUMNS, so
	 * callers always see the latest sort. Other axes are returned without a sorter, and a missing
	 * axis gives null.
	 */
	public Olap4jTreeNode getAxisNode(Axis axis) {
		Olap4jTreeNode axisNode = treeNodeAxes.get(axis);
		if (axisNode == null)
			return null;
		if (axis == Axis.ROWS)
			axisNode.setSorter(sortingState.getSorter(AxisName.ROWS));
		else if (axis == Axis.COLUMNS)
			axisNode.setSorter(sortingState.getSorter(AxisName.COLUMNS));
		return axisNode;
	}

	public Olap4jTreeNode getRowAxisNode() {
		return getAxisNode(Axis.ROWS);
	}

	public Olap4jTreeNode getColumnAxisNode() {
		return getAxisNode(Axis.COLUMNS);
	}

	@Override
	public AxisSorter createAxisSorter(DimensionDataSet dds,
			String pathToSortBy, boolean isAscending, Integer measureIndex) {
		return new OlapAxisSorter(dds, pathToSortBy, isAscending, measureIndex);
	}

	@Override
	public AxisHeaderSorter createAxisHeaderSorter(
			Map<String, Integer> headersSortingMap, AxisSorter columnSorter) {
		return new OlapAxisHeaderSorter(headersSortingMap, columnSorter);
	}

   /**
    * Counts row leaves in sorted order. After setCellSet a ROWS tree always exists, even for
    * column-only results.
    */
   @Override
	public int getFullRowCount() {
		return getPositionOrderedRowLeaves().size();
	}

    /**
     * Returns null when the axis has no tree, unlike getPositionOrderedColumnLeaves, which yields
     * an empty list.
     */
    private List<TreeNode> getPositionOrderedLeaves(Axis axis){
        Olap4jTreeNode tree = getAxisNode(axis);
        if(tree == null)
            return null;

        return getOrderedTreeNodeLeaves(tree);

    }


    private List<TreeNode> getPositionOrderedRowLeaves(){
        Olap4jTreeNode tree = getRowAxisNode();
        if(tree == null)
            return null;

        return getOrderedTreeNodeLeaves(tree);

    }

    private List<TreeNode> getPositionOrderedColumnLeaves(){
        Olap4jTreeNode tree = getColumnAxisNode();
        return getOrderedTreeNodeLeaves(tree);

    }

    /**
     * Turns a missing tree into an empty list so callers can iterate without a null check.
     */
    private List<TreeNode> getOrderedTreeNodeLeaves(Olap4jTreeNode tree){
        if(tree == null)
            return new ArrayList<TreeNode>();

       return tree.getOrderedTreeNodeLeaves();
    }


	public Object getMeasure(TreeNode column, TreeNode row) {
		return getMeasureCell(column,row).getValue();
		}

	/**
	 * The nodes must carry Olap4jDimensionMember members holding a Position. In the built trees
	 * that means the node ending a position's path, whose member got the Position in
	 * cellSet2TreeNode or was carried over by handleFirstParentPad. A null row yields a
	 * one-coordinate lookup.
	 */
	@Override
	public Cell getMeasureCell(TreeNode column, TreeNode row) {

		Position colPosition = null;
		Position rowPosition = null;
		
		if( column != null){
			Olap4jDimensionMember colMember = (Olap4jDimensionMember) column.getMember();
			colPosition = colMember.getPosition();
		}
		if( row != null) {
			Olap4jDimensionMember rowMember = (Olap4jDimensionMember) row.getMember();
			rowPosition = rowMember.getPosition();
		}
			
			
		return getCell(colPosition,rowPosition);   
		}
	
	
	/**
	 * The name argument is ignored, and the arguments are passed on in column-then-row order.
	 */
	@Override
	public Object getObject(String name, TreeNode rowNode, TreeNode colNode) {
		return getMeasure(colNode,rowNode);
	}


	/**
	 * Uses the one-coordinate getCell when there is no row position, which fits a result with only
	 * a column axis. A null cell is turned into an exception naming both positions.
	 */
	private Cell getCell(Position column, Position row) {

		Cell cell = null;
		
		// one-dimensional case: no row position
		if(row == null)
			cell = cellSet.getCell(column);
		else
			cell = cellSet.getCell(column, row);
		
		if (cell == null)
			throw new RuntimeException("Fatal Error, could not look up Measure for Position (column, row): '(" +
			"'" + column + "', '" + row + "')");

        return cell;
		}

   /**
    * For each position, each member is expanded into its ancestor chain from the root down and
    * then the member itself. Existing children are reused, so positions sharing a prefix share
    * nodes. The node that ends the position's path then receives the Position. Example: positions
    * (USA>CA, Q1) and (USA>CA, Q2) share the USA and CA nodes and branch only at the quarter.
    */
   private void cellSet2TreeNode(){
	   
       List<CellSetAxis> axisList = cellSet.getAxes();
       for(CellSetAxis cellSetAxis : axisList){
           // Takes the ordinal from the axis metadata to name the tree; the member count below is
           // keyed by the axis's own ordinal.
           Axis axis = cellSetAxis.getAxisMetaData().getAxisOrdinal();
           setupNewAxis(axis);
           Olap4jTreeNode rootTreeNode = treeNodeAxes.get(axis);
           PositionMemberRoot rootPMR =pmRootsForAxes.get(axis);
           
           if(log.isDebugEnabled())
        	   log.debug("\n\n---  cellSet2TreeNode:  BEGIN   processing Axis = '"+ axis.name() + "', rootTreeNode='"+ rootTreeNode.getKey() + "'\n");
           
           Iterator<Position> positionIter = cellSetAxis.iterator();
           while (positionIter.hasNext()) {
               Position currPos = positionIter.next();            
      
                   List<Member> members = currPos.getMembers();
                   int membersSize = members.size();
                   // Overwritten for every position, so only the last position's member count
                   // remains.
                   axisPositionMemberCount.put(cellSetAxis.getAxisOrdinal(),membersSize);
                   
                   Olap4jTreeNode currTreeNode = rootTreeNode;
                   PositionMemberRoot currPMR = rootPMR;
                   // Starts at the root's member, so a position with no members stores its
                   // Position on the axis root.
                   Olap4jDimensionMember dimMember = (Olap4jDimensionMember) rootTreeNode.getMember();
                   
                   int i = 0;
                   int memberCount = 0;
                   while( i<membersSize) {
		   		
                	   int queryLevelCount = 0;
                	   Member positionMember = members.get(i);
                	   // Index 0 is the parent and the last index is the top-level ancestor, hence
                	   // the loop below runs backwards to build the path from the top.
                	   List<Member> ancestors = positionMember.getAncestorMembers();

                	   int ancestorsSize = ancestors.size();
                	   // Records this member's ancestor count as a candidate for the maximum depth
                	   // of its place in the position.
                	   assertDimensionDepth(axis, memberCount, ancestorsSize);

                	   int rootAncestorIndex = ancestorsSize - 1;
                   
                	   // This is the place we are adding the level names.
                	   for(int j = rootAncestorIndex; j>=0; j--){
                		   Member currMember = ancestors.get(j);
                		   currTreeNode = addChildMember(axis, queryLevelCount, currTreeNode, currMember);
                       
                		   // The first node of each member's chain begins a new dimension segment,
                		   // so it gets a PositionMemberRoot child of the previous segment's root.
                		   // An existing one is reused.
                		   if(j==rootAncestorIndex){
                			   currPMR = PositionMemberRoot.newPositionMemberRootMaybe(currPMR, currTreeNode);
    	                    }
                    
                		   currTreeNode.setPositionMemberRoot(currPMR);
                		   queryLevelCount++;
                	   }
       
                	   // add the last leaf child
                	   currTreeNode = addChildMember(axis, queryLevelCount, currTreeNode, positionMember);
                	   // A member without ancestors is itself the first node of its segment, so
                	   // the segment root is created here instead.
                	   if(rootAncestorIndex < 0){
                		   currPMR = PositionMemberRoot.newPositionMemberRootMaybe(currPMR, currTreeNode);
                	   }
                	   currTreeNode.setPositionMemberRoot(currPMR);
                   
                	   dimMember = (Olap4jDimensionMember) currTreeNode.getMember();
                	   // Remembers how deep the member actually sits. For example, 1 ancestor
                	   // against a maximum of 3 means levelSetLeafNodes later inserts 2 pad nodes
                	   // above it.
                	   dimMember.setPrePadLeafOffset(ancestorsSize);
                	   i++;
                	   memberCount++;
                   }
                   // Only the last member's node, the end of the position's path, carries the
                   // Position used by getMeasureCell.
                   dimMember.setPosition(currPos);
               
           }
       }
       
       // if only column axis was returned, there will not be a rows entry in the treeNodeAxes.
       // however, every cellSet should have a default one.  If no rows are present yet, we
       // need to create it.
       if(treeNodeAxes.get(Axis.ROWS) == null)
    	   setupNewAxis(Axis.ROWS);
    	   
       // Marks the trees as raw OLAP structure; getDimensionCount(TreeNode) still refuses until
       // olapTrees2JSTrees runs.
       treeNodeFormat = TreeNodeFormat.OLAP_FORMAT;
   }
    
    /**
     * Creates an axis root with an EMPTY_PLACEHOLDER member named after the axis, plus a
     * PositionMemberRoot with ordinal -1. Throws JSException if the axis already has a root.
     */
    private void setupNewAxis(Axis axis){

        if(treeNodeAxes.get(axis) != null )
            throw new JSException("ERROR !  Attempt to initialize a new row '"+axis.name()+"' when there is already an existing one !");

        // The root's dimension is not added to dimensionMap or to the row or column lists.
        Olap4jDimension rootDimension = new Olap4jDimension("Root Level NULL at depth = -1");
        Olap4jDimensionMember rootDimensionMember = Olap4jDimensionMember.newOlap4jDimensionMember(DimensionMember.DimensionMemberType.EMPTY_PLACEHOLDER,
                rootDimension, axis.name(), 0, null, "", 0, true);

       Olap4jTreeNode rootTreeNode = newTreeNode(null, rootDimensionMember);
       treeNodeAxes.put(axis, rootTreeNode);

        PositionMemberRoot rootPMR = new PositionMemberRoot(null, rootTreeNode);
        pmRootsForAxes.put(axis, rootPMR);

        // Starts the member count at zero so axes without positions still have an entry.
        axisPositionMemberCount.put(axis, new Integer(0));

    }

   /**
    * Returns the child of currTreeNode for this member, creating it when no child with the same
    * caption exists. A reused child is returned unchanged, so its dimension, level and member data
    * come from the first position that created it.
    */
   Olap4jTreeNode addChildMember(Axis axis, int queryLevelCount, Olap4jTreeNode currTreeNode, Member member){
	   

	   // The caption follows the locale of the current Spring request context, and the name is
	   // used when there is no caption.
	   String memberName = member.getCaption(LocaleContextHolder.getLocale());
	   if(memberName == null)
    	   memberName = member.getName();

       // Match existing children on the caption, which is expected to be
       // equal to the name unless the Level is master / detail.
       Olap4jTreeNode existingChild = (Olap4jTreeNode) currTreeNode.getChildUsingUnmodifiedName(memberName);

       if( existingChild != null){
           return existingChild;
       }

       String memberLevelName = member.getLevel().getName();
       // Example: "[Time].[Fiscal]" becomes "Time.Fiscal", which is the key into dimensionMap and
       // hiddenLevelMap.
       String memberHierarchyName = member.getHierarchy().getUniqueName().replaceAll("[\\[\\]]", "");
       // True only for the deepest level of the hierarchy, i.e. level depth equals the level count
       // minus one.
       boolean last = (member.getLevel().getDepth() == (member.getHierarchy().getLevels().size() - 1));

        // The first axis on which a hierarchy appears decides whether it is recorded as a row or
        // column dimension.
        Olap4jDimension dim = dimensionMap.get(memberHierarchyName);
        if(dim == null){
           dim = new Olap4jDimension(memberHierarchyName);
           dimensionMap.put(memberHierarchyName, dim);

           if(axis == Axis.ROWS){
               rowDimensions.add(dim);
           }else {
                columnDimensions.add(dim);
           }
        }

        // Query levels are identified by level name and path depth together. Visibility is fixed
        // when the level is created, so hiding a level later has no effect on it.
        Olap4jDimensionQueryLevel ql = dim.getQueryLevel(memberLevelName,queryLevelCount);
        if(ql == null){
        	ql = new Olap4jDimensionQueryLevel(dim, memberLevelName, queryLevelCount, last,
        			isLevelVisible(memberHierarchyName, memberLevelName));
        	dim.addQueryLevel(ql);
        }

        Olap4jDimensionMember dimMember = Olap4jDimensionMember.newOlap4jDimensionMember(DimensionMember.DimensionMemberType.SINGLE_VALUE, dim, memberName,
        		0, null, memberLevelName, queryLevelCount, last);

        dimMember.setDimensionQueryLevel(ql);
        Olap4jTreeNode newChild = newTreeNode(currTreeNode, dimMember);
        currTreeNode.addChild(newChild);
        
        // Once all measures have been added, put them in the order of the measure list.
        if( "MeasuresLevel".equals(newChild.getMember().getActualName())) {
        	if( currTreeNode.hasChildren() && (currTreeNode.getChildren().size() == super.getMeasures().size())){
        			MeasureComparator measureComparator = new MeasureComparator(super.getMeasures());
        			Collections.sort(currTreeNode.getChildren(), measureComparator);
        	}
        }
        	

        currTreeNode = newChild;
        return currTreeNode;
   }
   

   /**
    * Orders measure nodes by their position in the registered measure list, matching on member
    * name.
    */
   class MeasureComparator implements Comparator<TreeNode>{
	   List<ColumnInfo> measures;
	   
	   public MeasureComparator(List<ColumnInfo> measures){
		   this.measures = measures;
	   }
	   
	    public int compare(TreeNode node1, TreeNode node2) {
	    int index1 = getMeasureIndex(node1);
	    int index2 = getMeasureIndex(node2);
	    return index1 - index2;
	    	}
	    
	   /**
	    * Linear scan; a name not in the list returns -1, which sorts it before all known measures.
	    */
	   int getMeasureIndex(TreeNode node){
		   int i = 0;
		   for(ColumnInfo columnInfo : measures){
			   if (node.getMember().getName().equals(columnInfo.getName())) {
				   return i;
			   }
			   i++;
		   }
		   return -1;
				   
	   }
   }
   
   
   /**
    * Keeps the maximum depth per member place, growing the list with zeros as needed. Example:
    * dimIndex 2 on an empty list gives [0, 0, 0], and then depth 3 makes it [0, 0, 3].
    */
   public void assertDimensionDepth(Axis axis, int dimIndex, int depth){
	   List<Integer> depthsForAxis = axisPositionMember_maxLevelCount.get(axis);
	   if(depthsForAxis == null){
	     depthsForAxis = new ArrayList<Integer>();
	     axisPositionMember_maxLevelCount.put(axis, depthsForAxis);
	   }
	  
	   while( depthsForAxis.size() <= dimIndex)
		   depthsForAxis.add(0);
	   
	   if(depth > depthsForAxis.get(dimIndex))
		   depthsForAxis.set(dimIndex, depth);
	   
   }
   
   /**
    * Accumulates hidden levels per stripped hierarchy name; a duplicate level name is absorbed by
    * the set.
    */
   public void setHiddenLevel(String dimensionName, String levelName){
	   Set hiddenLevelSet = hiddenLevelMap.get(dimensionName);
	   if( hiddenLevelSet == null) {
		   hiddenLevelSet = new HashSet<String>();
		   hiddenLevelSet.add(levelName);
		   hiddenLevelMap.put(dimensionName, hiddenLevelSet);
	   } else {
		   hiddenLevelSet.add(levelName);
	   }
	   
   }
   
   /**
    * Everything is visible unless it was registered through setHiddenLevel for that exact
    * hierarchy and level.
    */
   public boolean isLevelVisible(String dimensionName, String levelName){
	   Set hiddenLevelSet = hiddenLevelMap.get(dimensionName);
	   if ((hiddenLevelSet != null) && hiddenLevelSet.contains(levelName))
		   return false;
	   else
		   return true;
   }
   
   /**
    * Number of member places seen per position on the axis, or 0 when the axis produced no
    * positions.
    */
   private int getDimensionCount(Axis axis) {

	   if(axisPositionMember_maxLevelCount.get(axis) == null)
		   return 0;
	   else
		   return axisPositionMember_maxLevelCount.get(axis).size();
   }

   @Override
   public int getDimensionDepth(AxisName axisName, int dimIndex ) {
	   
	   switch (axisName) {
	   case ROWS:
		   return getDimensionDepth(Axis.ROWS, dimIndex);
	   case COLUMNS:
		   return getDimensionDepth(Axis.COLUMNS, dimIndex);
	   default:
		   throw new RuntimeException("unhandled AxisName type '"+ axisName.toString() + "'");
	   }
   }

   /**
    * Returns 0 for an unknown axis or out-of-range index, which makes the padding comparison a
    * no-op.
    */
   private int getDimensionDepth(Axis axis, int dimIndex){

	   List<Integer> depthsForAxis = axisPositionMember_maxLevelCount.get(axis);
	   if (depthsForAxis ==null || (depthsForAxis.size()<= dimIndex))
		   return 0;
	   else
		   return depthsForAxis.get(dimIndex);
   }

   /**
    * Checks the node itself, then walks up through its ancestors until one matches by name. It
    * throws when none matches.
    */
   TreeNode findNodeNamed(String name, Olap4jTreeNode child){

        if(child.getName().equals(name)){
           return child;
        }


        TreeNode parent = child.getParent();
        if(parent.getName().equals(name)){
            return parent;
        }

        while(parent != null){
            if(parent.getName().equals(name)){
                return parent;
            }
            parent = parent.getParent();
        }

        throw new RuntimeException("Error !  could not find TreeNode parent with name='"+name+"'");
   }

   /**
    * For each dimension place j of each axis, every leaf locates the last node of its dimension-j
    * segment. That node is padded down to the maximum depth recorded for j. Leaves are fetched
    * again for each j because padding in the previous pass changed the tree.
    */
   private void levelSetLeafNodes(){
       for(Axis axis : treeNodeAxes.keySet()){

           // The dimension count is the size of the depth list, so an axis with no recorded depths
           // is skipped entirely.
           for(int j=0; j<getDimensionCount(axis); j++){
           List<TreeNode> leaves = getPositionOrderedLeaves(axis);
	       for(TreeNode l : leaves){
               Olap4jTreeNode leaf = (Olap4jTreeNode) l;

               // We are looking for a pmMember of the leaf on this level.
               // If we aren't currently on an outer level,
               //
               // 1) find the first ancestor position root
               // 2) we can not return root, but the direct parent of root.  this last node is
               //    the pmMember of the leaf on this level.  The distance between leaf and return value is
               //    the offset.
               //
               Olap4jTreeNode pMemberLeaf = leaf;
               String nextPositionMemberRootName = null;

               // For the last dimension the leaf itself is that dimension's node; otherwise the
               // node sits just above where the next dimension starts.
               boolean outerPositionMember = j==(getDimensionCount(axis)-1);
               if( !outerPositionMember) {
                   // Dimension j+1 starts at the PositionMemberRoot with ordinal j+1. Its tree
                   // node's parent is the final node of dimension j.
                   Olap4jTreeNode nextPositionMemberRootNode = PositionMemberRoot.rootPositionMemberTreeNodeBackwardsAtDepth(leaf,j+1);
                   nextPositionMemberRootName = nextPositionMemberRootNode.getName();
                   pMemberLeaf = (Olap4jTreeNode) nextPositionMemberRootNode.getParent();
                   if( pMemberLeaf == null){
                       throw new RuntimeException("Fatal Error !  we could not find the Position Member root (which would be the parent " +
                               "of the TreeNode named='"+ nextPositionMemberRootName +"'. " +
                               "in the leaf node path ending in name='" + leaf.getDebugName(true) +
                               "' in axis " + axis.name() + "\n");

                   }
               }

               // A Leaf can be pushed back multiple times
               // Even at the outerPositionMember, we have to check the current offset
               // since one fork of the tree my cause another fork to be padded.
               if( ! pMemberLeaf.isRightJustifiedForJS()){
				   Olap4jDimensionMember dm = (Olap4jDimensionMember) pMemberLeaf.getMember();

                   // The ancestor count recorded in cellSet2TreeNode; the gap to the maximum depth
                   // is how many pad nodes are needed.
                   int prePadPosition = dm.getPrePadLeafOffset();

                   //  pushTreeNodeBack when necessary
                   if( prePadPosition < getDimensionDepth(axis, j))
                       padTreeNode(pMemberLeaf, getDimensionDepth(axis, j) - prePadPosition,
                               nextPositionMemberRootName, outerPositionMember);


                   // Several leaves share the same segment node, and the flag makes sure that node
                   // is padded only once.
                   pMemberLeaf.setRightJustifiedForJS(true);
               }

	       }
	   }

       // Called once per axis after all of that axis's padding is done.
       Olap4jTreeNode axisNode = getAxisNode(axis);
       axisNode.resetLevels();
	       
	   }

       // Unlocks getDimensionCount(TreeNode), which checks for this state.
       treeNodeFormat = TreeNodeFormat.JS_FORMAT;
    }





    /**
     * Detaches the node, inserts a chain of offset pad nodes in its place (a PARENT pad first,
     * then EMPTY_PLACEHOLDER pads), and hangs the node under the last pad. The PARENT pad is
     * returned, or the node itself when offset is 0 or less.
     */
    Olap4jTreeNode padTreeNode(Olap4jTreeNode nodeToPushOut, int offset, String nextPositionMemberRootName, boolean outerPositionMember){

        if( offset <= 0 )
            return nodeToPushOut;

        // The node's parent is taken before removal; failing to remove it means the parent links
        // are inconsistent, so it throws.
        Olap4jTreeNode parent = (Olap4jTreeNode) nodeToPushOut.getParent();
        TreeNode rootParent = parent;
        if( !parent.removeChild(nodeToPushOut))
            throw new RuntimeException("Error !  Failed to remove child '"+nodeToPushOut.getName()+"' from tree !");

        Olap4jTreeNode firstTreeNodePad = null;
        // Example: offset 2 gives parent -> PARENT pad -> placeholder pad -> node. Pads already
        // present under the same parent with the same generated name are reused.
        for( int i=0; i<offset ; i++){
            DimensionMember.DimensionMemberType dmType = DimensionMember.DimensionMemberType.EMPTY_PLACEHOLDER;
            if( i == 0 )
                dmType = DimensionMember.DimensionMemberType.PARENT;

            Olap4jTreeNode newParent = linkNewPadTreeNodeMaybe(parent, nodeToPushOut, i, dmType);
            if( dmType == DimensionMember.DimensionMemberType.PARENT ){
                handleFirstParentPad(newParent, nodeToPushOut);
                firstTreeNodePad = newParent;
            }
            
            parent = newParent;
        }

        // Reattached beneath the deepest pad, so the node now sits offset levels lower.
        parent.addChild(nodeToPushOut);

        // Children that start the next dimension stay with the node. The rest, deeper members of
        // the node's own hierarchy, move under the PARENT pad.
        List<TreeNode> childrenOfNodeToPushOut = nodeToPushOut.getChildren();
        nodeToPushOut.resetChildren();

        for( TreeNode originalC : childrenOfNodeToPushOut ){
            Olap4jTreeNode originalChild = (Olap4jTreeNode) originalC;
            // firstTreeNodePad is always set here, because offset is positive and the first loop
            // pass creates the PARENT pad.
            if( nodeToPushOut.getPositionMemberRoot().hasPositionMemberRootChild(originalChild))
                nodeToPushOut.addChild(originalChild);
            else
                firstTreeNodePad.addChild(originalChild);
        }

        return firstTreeNodePad;

    }

    /**
     * Reuses a pad whose generated name matches under currParent; otherwise it creates the pad and
     * links it in. The pad's type, the pushed node's name and the offset set its name.
     */
    private Olap4jTreeNode linkNewPadTreeNodeMaybe(Olap4jTreeNode currParent, Olap4jTreeNode nodeToPushOut, int offset, DimensionMember.DimensionMemberType dmType) {

        String allPadName = Olap4jDimensionMember.createDebugName(dmType, nodeToPushOut.getName(), offset);
        TreeNode newParent = currParent.getChildUsingUnmodifiedName(allPadName);
        if(newParent == null){
            newParent = newPadTreeNode(dmType,  currParent, nodeToPushOut.getName(), offset);
            currParent.addChild(newParent);
        }

        return (Olap4jTreeNode) newParent;

    }

    /**
     * Links the PARENT pad back to the pushed node. The pushed node's member is then replaced with
     * an ALL member that points at the pad and keeps the original Position, so cell lookups for
     * the node still work.
     */
    private void handleFirstParentPad(Olap4jTreeNode parent, Olap4jTreeNode nodeToPushOut){
        ((Olap4jParentDimensionMember) parent.getMember()).setAllTreeNode(nodeToPushOut);

        // Replace the pushed-out node's member with an ALL member that references the first pad.
        DimensionMember.DimensionMemberType dmTypeAll =DimensionMember.DimensionMemberType.ALL;
        Olap4jDimension newAllDim = Olap4jDimension.newJSDimension(nodeToPushOut.getName());
	    String actualLevelName = nodeToPushOut.getMember().getActualName();
		// The new member keeps the old member's actual name as its level name.
		Olap4jAllDimensionMember newAllDm =(Olap4jAllDimensionMember) Olap4jDimensionMember.newOlap4jDimensionMember(dmTypeAll, newAllDim, nodeToPushOut.getName(), 0, null, actualLevelName, 0, false);
	    Position pos = nodeToPushOut.getMember().getPosition();
	    newAllDm.setPosition(pos);
        newAllDm.setReferencingTreeNode(parent);
        nodeToPushOut.setDimensionMember(newAllDm);

    }

    private Olap4jTreeNode newTreeNode( Olap4jTreeNode parent, Olap4jDimensionMember dm){

        Olap4jTreeNode node = new Olap4jTreeNode( parent, dm);
        return node;

    }
    
   

    /**
     * Builds a pad node whose dimension and member are named after the pushed node and which
     * carries the offset as its depth.
     */
    Olap4jTreeNode newPadTreeNode(DimensionMember.DimensionMemberType dmType, Olap4jTreeNode parent, String rootName, int depth){

        Olap4jDimension dim = Olap4jDimension.newJSDimension(rootName);
        Olap4jDimensionMember dm =  Olap4jDimensionMember.newOlap4jDimensionMember(dmType, dim, rootName, depth, null, "", 0, false);
        Olap4jTreeNode node = newTreeNode(parent, dm);
        // Pads share their parent's PositionMemberRoot, so they count as part of the same
        // dimension segment.
        node.setPositionMemberRoot(parent.getPositionMemberRoot());
        return node;

    }

    @Override
    public Object getAggregateValue(String exprString,
    		String type, TreeNode rowNode, TreeNode colNode) {
    	
        throw new RuntimeException("method not supported.");

   }


   /**
    * A tree parallel to the axis tree, with one node per dimension segment. Ordinals count
    * segments from the axis root: -1 for the root, 0 for the first dimension, and so on.
    */
   public static class PositionMemberRoot{
       private PositionMemberRoot parent;
       private int ordinal = -1;
       private Olap4jTreeNode treeNode;
       private int maxMemberDepth = 0;
       private List<PositionMemberRoot> children;


        /**
         * Registers itself on the tree node and on the parent, and takes the parent's ordinal plus
         * one; without a parent the ordinal is -1.
         */
        public PositionMemberRoot(PositionMemberRoot parent, Olap4jTreeNode treeNode){
            this.treeNode = treeNode;
            treeNode.setPositionMemberRoot(this);

            if (parent != null) {
                this.parent = parent;
                this.ordinal = parent.getOrdinal() + 1;
                parent.addChild(this);
            } else {
                this.ordinal = -1;
            }
        }

        int getOrdinal(){
            return ordinal;
        }

        void setOrdinal(int i){
            this.ordinal = i;
        }

        String getTreeNodeKey(){
            return treeNode.getKey();
        }

        void addChild(PositionMemberRoot pmr){
           if(children == null)
               children = new ArrayList<PositionMemberRoot>();

           children.add(pmr);

        }

        /**
         * Linear scan comparing tree nodes with equals; returns null when there are no children or
         * the node is null.
         */
        PositionMemberRoot getChild(TreeNode treeNode){
            if (children == null || treeNode == null)
                return null;
               
           for( PositionMemberRoot child : children){
               if( child.getTreeNode().equals(treeNode))
                   return child;
           }
           return null;
        }

        boolean hasPositionMemberRootChild(TreeNode treeNode){
            return getChild(treeNode) != null;
        }

        List<PositionMemberRoot> getChildren(){
            return children;
        }

        PositionMemberRoot getParent(){
            return parent;
        }

        TreeNode getTreeNode(){
            return treeNode;
        }

        public String toString(){
            return getTreeNodeKey() + "(" + getOrdinal() + ")-" + hashCode();
        }

        /**
         * Depth-first walk producing one line per leaf. Each child's line restarts from its
         * parent's label, so a line holds the leaf and its direct parent.
         */
        public String printTreeLeaves(){
            StringBuilder resultSB = new StringBuilder();
            StringBuilder inputSB = new StringBuilder();
            printTreeLeavesWalk(inputSB, resultSB);
            return resultSB.toString();
        }

        private void printTreeLeavesWalk(StringBuilder inputSB, StringBuilder resultSB){

            String root = toString();
            inputSB.append(".").append(root);
            List<PositionMemberRoot> c = getChildren();
            if(c == null || c.isEmpty()){
                resultSB.append(inputSB).append("\n");
                return;
            }

            for( PositionMemberRoot pmr : children){
                inputSB = new StringBuilder(root);
                pmr.printTreeLeavesWalk(inputSB, resultSB );
            }

        }

        /**
         * Returns the existing child for this tree node if there is one, so positions sharing a
         * prefix share segment roots.
         */
        public static PositionMemberRoot newPositionMemberRootMaybe(PositionMemberRoot parent, Olap4jTreeNode treeNode){

            if(parent.hasPositionMemberRootChild(treeNode)){
                return parent.getChild(treeNode);
            } else {
                return new PositionMemberRoot(parent, treeNode);
            }
        }

        /**
         * Walks up from the leaf's segment root to the ancestor whose ordinal equals depth and
         * returns that ancestor's tree node. Throws JSException for negative depth or a depth
         * beyond the leaf's own ordinal.
         */
        static Olap4jTreeNode rootPositionMemberTreeNodeBackwardsAtDepth(Olap4jTreeNode leaf, int depth){

            if( depth < 0 )
                throw new JSException("Error !  arg depth='"+depth+", this arg value must be >= 0");
            PositionMemberRoot leafPMR = leaf.getPositionMemberRoot();
            int currDepth = leafPMR.getOrdinal();

            if( depth > currDepth )
                throw new JSException("Error !  attempt to find a rootPositionMember Tree at depth="+depth+
                        " which is greater than the depth of the input TreeNode="+currDepth);

            PositionMemberRoot currPMR = leafPMR;
            // Example: a leaf in segment ordinal 2 with depth 1 moves up once to the ordinal-1
            // root and returns where dimension 1 begins.
            while (currDepth > depth){
                currPMR = currPMR.getParent();
                currDepth = currPMR.getOrdinal();
            }

            return (Olap4jTreeNode) currPMR.getTreeNode();

        }

    }

	/**
	 * Throws unconditionally; sorting is instead applied through sortingState in getAxisNode.
	 */
	public void setColumnAxisSorter(Comparator<TreeNode> columnAxisSorter) {
		throw new RuntimeException("method not supported.");
	}



}
