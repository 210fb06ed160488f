/*
 * Models one node of a dimension axis tree. Each node wraps a DimensionMember and links to its
 * parent, its children (kept both as an ordered list and as a name map) and the axis root. It
 * computes the rows it covers by intersecting its member's rows with its parent's set. Row sets,
 * summary flags, paths, names and visible levels are computed lazily and cached on the node, so
 * later changes to the tree are only seen after a cache is cleared, such as by forceSetRecalc.
 * Time-balance data flows upward: setTimeBalanceSet ORs a column's set into each ancestor, and
 * later lookups walk back up through calcTimeSet, with the root's dsType and marked column keys
 * choosing the path. The nested TreeNodeIterator yields the nodes at a given depth below a start
 * node in sorter order, and the root holds per-level caches of that order.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.TreeNodeIteratorFactory;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.formatting.TreeNodeFormatter;
import com.brirenex.commons.intset.IntSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

/**
 * Copies made through makeCopy are deep for the tree structure but share members, attributes,
 * filtered child sets and time-balance maps with the source.
 */
public class TreeNodeImpl implements TreeNode, Serializable {

    /**
     * Stands in tree paths for a node whose name is empty; getPathNodeName writes it and
     * getChildByPath maps it back to the empty string.
     */
    public final static String EMPTY_NODE="empty_node";
    protected static final String ENCODING_FORMAT = "UTF-8";

    /**
     * The internal representation of this member
     */
    protected DimensionMember member;
    /**
     * Root of the axis this node belongs to; a node built with a null parent points to itself, and
     * the root's dsType, time-balance keys and level caches are read through it.
     */
    private TreeNode axisRoot;
    private TreeNode parent;
    /**
     * Starts as the shared immutable empty list; addChild and updateChild swap in an ArrayList on
     * first use, so callers must not add to the list returned by getChildren on a childless node.
     */
    private List<TreeNode> children = Collections.emptyList();
    /**
     * Name lookup for children; when names repeat, only the child put last is reachable here.
     */
    private Map<String,TreeNode> childrenByName=new HashMap<String,TreeNode>();

    /**
     * The flags describe the key of a node in the tree. the flags tracks if a parent node of a given name
     * is an all, then an integer that indicates level.
     */
    private String summaryFlags=null;
    /**
     * Depth below the root, 0 for the root; setParent recomputes it from the new parent but does
     * not push the change down to existing descendants.
     */
    private int level=0;

    /**
     * Filled by getVisibleLevel on first call and never cleared.
     */
    private Integer visibleLevel;
    /**
     * Result of calcSet; only forceSetRecalc clears it.
     */
    private IntSet cachedSet=null;
    /**
     * initDateFieldLevel clears it for the date-field node, its siblings and their subtrees;
     * time-balance lookups are only tried while it is true.
     */
    private boolean isDateFieldAtLowerLevel = true;
    /**
     * Column keys marked as time-balance; updateIntSet, isUpdateRequired and
     * isTimeBalanceOperation read only the root's set.
     */
    private Set<String> timeBalanceColumnSet = new HashSet<String>();
    
    
    /**
     * Compared against CROSSTAB and TABLE, always on the root node.
     */
    private String dsType = "CROSSTAB";
    /**
     * Per column key, the union of all row sets passed to setTimeBalanceSet on this node or any
     * descendant.
     */
    private Map<String, IntSet> timeBalanceColumns = new HashMap<String, IntSet>();
    
	/**
	 * Walks up while nodes are summary nodes; the first one on the date field answers true unless
	 * its parent is also a summary node. Once the walk reaches a non-summary ancestor, that
	 * ancestor answers true only if its member has a categorizer and is on the date field.
	 */
	@Override
    public boolean isFirstLevelAggregateApplicable(String dateFieldName) {
        if(isSummaryNode()) {
        	
            if(member.getDimension().getFieldName()!=null && member.getDimension().getFieldName().equals(dateFieldName)){
             	
            	 // The date-field node counts as the first aggregate level only when nothing above
            	 // it is already aggregated.
            	 if(parent != null){
                 	if (parent.isSummaryNode()){
            			return false;	
                 	}
            		else
            			return true;
                 }
                 else
                 	return true;
            	
            }
            
            if(parent!=null) 
            	return parent.isFirstLevelAggregateApplicable(dateFieldName);

        }
        else {
        	if(member.getCategorizer() != null && member.getDimension().getFieldName()!=null && member.getDimension().getFieldName().equals(dateFieldName))
				return true;
        }           	
        return false;
        
    }
    
    /**
     * Sets the flag on this node and, recursively, on every descendant.
     */
    public void setDateFieldAllLowerLevel(boolean isDateFieldAtLowerLevel){
    	this.setDateFieldAtLowerLevel(isDateFieldAtLowerLevel);
    	 if(this.getChildren() != null){
      	  	for(TreeNode tn : this.getChildren()){
      	  		tn.setDateFieldAllLowerLevel(isDateFieldAtLowerLevel);
      	  	}		      	  
         }
    }
    
    /**
     * Searches the subtree in pre-order for the first non-summary node on the date field outside a
     * NullDimension. That node, its siblings and their subtrees get the flag cleared, and false is
     * returned so the loop over those siblings stops. The parent then returns true, so the search
     * goes on in the parent's later siblings.
     */
    public boolean initDateFieldLevel(String dateFieldName) {
        if (!(getMember().getDimension() instanceof NullDimension) && this.member.getDimension().getFieldName()!=null && this.member.getDimension().getFieldName().equals(dateFieldName) && !isSummaryNode()){            
        	setDateFieldAllLowerLevel(false);
            if(parent!= null){
            	// The parent's children include this node, so this clears the whole sibling group.
            	for(TreeNode tn : parent.getChildren()){
					tn.setDateFieldAllLowerLevel(false);
				}
			}
            return false;
        }
        if(this.getChildren() != null){
	        for(TreeNode tn : this.getChildren()){
	            if(!tn.initDateFieldLevel(dateFieldName)){
	               break;
	            }
	        }
        }
        
        return true;
    }
    
    public boolean isDateFieldAtLowerLevel() {
        return isDateFieldAtLowerLevel;
    }

    public void setDateFieldAtLowerLevel(boolean isDateFieldAtLowerLevel) {
        this.isDateFieldAtLowerLevel = isDateFieldAtLowerLevel;
    }
    
    public String getDsType() {
        return dsType;
    }

    public void setDsType(String dsType) {
        this.dsType = dsType;
    }

    public static String getEmptyNode() {
        return EMPTY_NODE;
    }
    
    public boolean isTimeBalance(String columnKey){
    	return timeBalanceColumnSet.contains(columnKey);
    }
    
    public void setTimeBalance(String columnKey){
    	timeBalanceColumnSet.add(columnKey);
    }
    
    /**
     * In a crosstab the set is recorded only for columns the root marks as time-balance; with any
     * other dsType it is always recorded. Recording goes through setTimeBalanceSet, so it reaches
     * every ancestor too.
     */
    public void updateIntSet(IntSet set, String columnKey){    	
    	
    	if(isNodeInCrossTab()){
    		if(getRoot().isTimeBalance(columnKey)){
        		setTimeBalanceSet(set, columnKey);    		
        	}
    	}
    	else
    		setTimeBalanceSet(set, columnKey);
    }
    
    
    /**
     * Outside a crosstab this is always true. In a crosstab the column must be marked on the root,
     * and the chain of All or measure nodes starting here must reach one whose dimension field
     * equals dateField. It fails if the chain meets a node that is neither or runs past the root.
     * Example: a measure under All(date) gives true, while a measure directly under a plain date
     * member gives false because the walk stops at the plain member.
     */
    public boolean isUpdateRequired(String columnKey, String dateField){
    	
    	if(isNodeInCrossTab()){
    		if(!getRoot().isTimeBalance(columnKey))
    			return false;
    		
    		boolean isMeasureOrAll = false;
    		boolean isAllGood = false;
			TreeNode nd = this;
			do{				
				isMeasureOrAll = nd.getMember().isMeasure() || nd.getMember().isAll();
				if(isMeasureOrAll){
					// StringUtils.equals is null-safe, so a null field name matches a null
					// dateField.
					if(StringUtils.equals(nd.getMember().getDimension().getFieldName(), dateField)){
						isAllGood = true;
					}	
					else
						nd = nd.getParent();					
				}					
			}while(isMeasureOrAll && nd!=null && !isAllGood);
			return isMeasureOrAll && isAllGood;
    	}
    	else
    		return true;
    }
    
    /**
     * Uses the root's dsType, so the value set on any other node is ignored.
     */
    private boolean isNodeInCrossTab(){
    	return getRoot().getDsType().equals("CROSSTAB");
    }
    
    private boolean isNodeInTable(){
    	return getRoot().getDsType().equals("TABLE");
    }
    
	private boolean isTimeBalance;
    /**
     * When set, getMemberSet narrows the member's rows to the union of the children's member sets.
     */
    private boolean childrenFiltered = false;
	//!!! optimization - see getMemberSet
    private IntSet filteredChildSet = null;
    /**
     * Per-node toggle, XORed with levelExpanded by isExpanded.
     */
    private boolean expansionToggled = false;
	private boolean levelExpanded = false;
	/**
	 * Depth, counted from this node, that iterateLowestLevel passes to the iterator.
	 */
	private int childLevels;
	/**
	 * Lets an All member be visible under an expanded parent; see isVisible.
	 */
	private boolean levelIncludeAll;
	private boolean hideAllForSingleMember;

    /**
     * Built by getPath, or copied from the source by copyNode.
     */
    private TreePath path = null;
    private String name = null;
    /**
     * Per-level caches of iteration order; only the root's maps are read, and
     * getOrderedListForLevel needs them non-null, which only the four-argument constructor can
     * supply.
     */
    Map<Integer,List<TreeNode>>orderedLevelList=null;
    Map<Integer,Map<TreeNode,Integer>>randomLevelMap=null;
	private boolean mergeSingleAllBeneathSingleAll=false;
	/**
	 * Orders this node's children in place when TreeNodeIterator visits it; see getSorter for
	 * inheritance.
	 */
	private Comparator<TreeNode>sorter;
	/**
	 * When set, createNodeIterator delegates to it instead of building a TreeNodeIterator.
	 */
	private TreeNodeIteratorFactory customIteratorFactory;
    /**
     * Creates a lightweight node which does not contain any children.
     */
    public TreeNodeImpl() {}



    /**
     *
     * Makes a heavyweight copy of an existing node, copying its children as well.
     *
     * @param existingNode
     */
    public TreeNodeImpl(TreeNode existingNode) {
		 copyNode(existingNode);
	}

	/**
	 * Copies the children deeply through makeCopy but shares the member, node attributes, sorter,
	 * iterator factory and filtered child set with the source. For a TreeNodeImpl source it also
	 * shares both time-balance maps, so later changes to those maps show in both nodes. The axis
	 * root is the source's root, not this copy, and the parent is not set here; copyChildren sets
	 * it only for the copied children.
	 */
	public void copyNode(TreeNode existingNode) {
        children=new ArrayList<TreeNode>();
        nodeAttributes=existingNode.getNodeAttributes();
        // The copy keeps the source's path as cached, so getPath will not rebuild it from the
        // copy's new parent.
        this.path=existingNode.getPath()!=null?new TreePath(existingNode.getPath()):null;
        this.childrenFiltered = existingNode.areChildrenFiltered();
        this.isDateFieldAtLowerLevel = existingNode.isDateFieldAtLowerLevel();
        if (childrenFiltered) {
            // The cast requires the source to be a TreeNodeImpl whenever its children are
            // filtered.
            filteredChildSet = ((TreeNodeImpl)existingNode).getFilteredChildSet();
        }
        member = existingNode.getMember();
        level = existingNode.getLevel();
        sorter = existingNode.getSorter();
        customIteratorFactory = existingNode.getCustomIteratorFactory();
        axisRoot = existingNode.getRoot();
        
        if(existingNode instanceof TreeNodeImpl){
        	this.timeBalanceColumns =  ((TreeNodeImpl) existingNode).getTimeBalanceColumns();
        	this.timeBalanceColumnSet = ((TreeNodeImpl) existingNode).getTimeBalanceColumnSet();
        }
        
        this.copyChildren(existingNode.getChildren());
    }


  protected TreeNodeImpl(TreeNode parent, DimensionMember member) {
       this(parent,member,null,null);
   }

    /**
     * Constructs a node with a dimension member, and a parent node, and the
     * ability to supply an existing level list in case this is not the root tree
     * @param parent
     * @param member
     * @param orderedLevelList
     * @param randomLevelMap
     */
	protected TreeNodeImpl(TreeNode parent, DimensionMember member, Map<Integer,List<TreeNode>>orderedLevelList,Map<Integer,Map<TreeNode,Integer>>randomLevelMap) {
        // Level and axis root are taken from the parent at construction; the level maps are stored
        // as given and only the root's are ever read.
        this.parent = parent;
        this.axisRoot = parent==null?this:parent.getRoot();
        this.member = member;
        level = parent==null ? 0 : parent.getLevel()+1;
        this.orderedLevelList=orderedLevelList;
        this.randomLevelMap=randomLevelMap;
    }

    /**
     * Wraps a bare row set as the member; the level stays 0 whatever the parent is.
     */
    TreeNodeImpl(TreeNode parent, IntSet rowSet) {
        member = new NakedDimensionMember(rowSet);
        this.parent = parent;
        this.axisRoot = parent==null?this:parent.getRoot();
    }

    TreeNodeImpl(IntSet rowSet) {
        this(null,rowSet);
    }

    

    /**
     * Just adds a child and sets the links back to this node. Links are not
     * checked, so be careful.
     */
    public void addChild(TreeNode child) {
        // The list may be the immutable Collections.emptyList, which cannot be added to, so a
        // fresh list replaces it before the first add.
        if (getChildren().isEmpty()) {
            this.children = new ArrayList<TreeNode>();
        }
        getChildren().add(child);
        child.setParent(this);
        // A child named like an earlier one replaces it in the name map, while both stay in the
        // list.
        this.childrenByName.put(child.getName(), child);
    }
    /**
     * Only re-registers the child in the name map under its current name; it neither appends to
     * the child list nor sets the parent link.
     */
    public void updateChild(TreeNode child) {
        if (getChildren().isEmpty()) {
            this.children = new ArrayList<TreeNode>();
        }
        this.childrenByName.put(child.getName(), child);
    }

    /**
     * Removes a child, unless it's not a child. Removes the parent link.
     *
     */
    public boolean removeChild(TreeNode child) {
        // contains and remove rely on the child's equals.
        if (!this.children.contains(child)) {
            return false;
        }
        this.children.remove(child);
        // The name entry is dropped only when it points at this exact child; a remaining child
        // with the same name then takes the entry, the last such one in list order.
        if (this.childrenByName.get(child.getName()) == child) {
            this.childrenByName.remove(child.getName());
            for (TreeNode other : this.children) {
                if (StringUtils.equals(other.getName(), child.getName())) {
                    this.childrenByName.put(other.getName(), other);
                }
            }
        }
        child.setParent(null);
        return true;
     }

    /**
     * Sets a new set of children in a node. Calls addChild repeatedly,
     * so be careful.
     *
     */
    public void setChildren(List<TreeNode> newChildList) {
        // Old children keep their parent link; only the list and the map are emptied before the
        // new children are added in order.
        this.children.clear();
        childrenByName.clear();
        for (TreeNode child:newChildList) {
            this.addChild(child);
        }
    }

    /**
     * Copies are appended and put in childrenByName, as addChild does, so getChild on this node
     * finds them.
     */
    protected void copyChildren(List<TreeNode> newChildList) {
        // Appends to children directly, so children must already be a mutable list, as copyNode
        // makes it; makeCopy recurses, so the whole subtree is copied.
        if (newChildList!=null && newChildList.size()>0) {
			for(TreeNode child:newChildList) {
			    TreeNode newNode = child.makeCopy();
			    newNode.setParent(this);
			    children.add(newNode);
			    childrenByName.put(newNode.getName(), newNode);
			}
        }

    }

	public void setLevelIncludeAll(boolean includeAll) {
		this.levelIncludeAll = includeAll;
	}

	public boolean isLevelIncludeAll(){
	    return this.levelIncludeAll;
	}

	/**
	 * In this class only the root's level is hidden.
	 */
	public boolean isLevelVisible(){
	    return !this.isRoot();
	}

	/**
	 * Counts only visible ancestors. It skips hidden ancestors up to the nearest visible one and
	 * adds one to that ancestor's visible level, or uses 0 when that ancestor is the root, whose
	 * visible level is null. Example: in root > A > B with A hidden, B gets visible level 0.
	 */
	public Integer getVisibleLevel(){

	    if(!isLevelVisible()){
	        return null;
	    }
	    if(this.visibleLevel == null ){
    	    TreeNode parent = this.parent;
    	    for(;parent!= null && !parent.isVisible(); parent= parent.getParent());
    	    visibleLevel = (parent != null && parent.getVisibleLevel()!= null)?parent.getVisibleLevel() +1 : 0;
	    }
	    return visibleLevel;
	}

    public boolean isRoot() {
        return parent==null;
    }

    /**
     * Detaches every child before replacing the list with the immutable empty list.
     */
    public void resetChildren() {
        for (TreeNode child : children) {
            child.setParent(null);
        }
        children = Collections.emptyList();
        childrenByName.clear();
    }


    /**
     * Lazily unions the member sets of the children whose sets are not all-rows. A childless node
     * returns the stored value, which is null unless copied in. It throws when every child's set
     * is all-rows, and the result stays stored until childChanged clears it.
     */
    private IntSet getFilteredChildSet() {
        if (filteredChildSet==null && getChildren().size()>0) {
            IntSet newSet = null;
            for (TreeNode kid:getChildren()) {
                IntSet kidSet = ((TreeNodeImpl)kid).getMemberSet();
                if (!kidSet.isAll()) {
                    if (newSet==null) {
                        newSet = kidSet;
                    }
                    else {
                        newSet = newSet.or(kidSet);
                    }
                }
            }
            if (newSet==null) {
                throw new RuntimeException("Unexpected null set in recalculate() on node "+getPath());
            }
            filteredChildSet = newSet;
        }
        return filteredChildSet;
    }


    /**
     * Returns the cached set, calculating it when there is none yet.
     */
    public IntSet getSet() {
        if (cachedSet!=null) {
            return cachedSet;
        }

        return calcSet();
    }
  
    /**
     * True when the root marks the column and this node's date flag is set. Otherwise, in a
     * crosstab with the flag set, or for a table node with children, it is true when this node or
     * any ancestor holds a time-balance set for the column.
     */
    public boolean isTimeBalanceOperation(String columnKey){    	
    	if(getRoot().isTimeBalance(columnKey) && isDateFieldAtLowerLevel)
    		return true;
    	
    	else if(isNodeInCrossTab() && isDateFieldAtLowerLevel){
    		
    		if(timeBalanceColumns.get(columnKey) != null){    			
    			return true;
    		}
    		else{
    			IntSet s = this.calcTimeSet(columnKey);
    			if(s != null)
    				return true;
    		}
    			
    	}else if(isNodeInTable() && getChildren().size() > 0){
    		if(timeBalanceColumns.get(columnKey) != null){    			
    			return true;
    		}
    		else{
    			IntSet s = this.calcTimeSet(columnKey);
    			if(s != null)
    				return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Returns the nearest time-balance set for the column, from this node or an ancestor, under
     * the same crosstab and table conditions as isTimeBalanceOperation. A column only marked on
     * the root, with no set recorded on any node, gives null here.
     */
    public IntSet getColumnSet(String columnKey) {
		
		if(isNodeInCrossTab() && isDateFieldAtLowerLevel){
    		if(timeBalanceColumns.get(columnKey) != null){    			
    			return timeBalanceColumns.get(columnKey);
    		}
    		else{
    			IntSet s = this.calcTimeSet(columnKey);
    			if(s != null)
    				return s;
    		}
    		
    	}else if(isNodeInTable() && getChildren().size() > 0){
    		if(timeBalanceColumns.get(columnKey) != null){    			
    			return timeBalanceColumns.get(columnKey);
    		}
    		else{
    			IntSet s = this.calcTimeSet(columnKey);
    			if(s != null)
    				return s;
    		}
    	}
		return null;
	}
    
    /**
     * Walks up the ancestors and returns the first set recorded for the column, or null when no
     * node up to the root has one; the cast requires every ancestor to be a TreeNodeImpl.
     */
    public IntSet calcTimeSet(String columnKey){
    	
    	if(timeBalanceColumns.get(columnKey) != null)
    		return timeBalanceColumns.get(columnKey);
    	
    	if(this.getParent() != null)
    		return ((TreeNodeImpl)this.getParent()).calcTimeSet(columnKey);
    	
    	return null;
    }


    /**
     * Only this node's cache is cleared; descendants keep their cached sets, which were
     * intersected with the old one.
     */
    public void forceSetRecalc() {
        cachedSet=null;
    }

    /**
     * Intersects the member set with the parent's set, which the parent computes and caches first,
     * so one call fills the cache of every uncached ancestor. Example: member rows {1,2,3} under a
     * parent set {2,3,4} cache {2,3}.
     */
    public IntSet calcSet() {
	    IntSet set = getMemberSet();
        if(parent !=null){
        	set=set.and(parent.getSet());
        }
        
        cachedSet = set;
        if (cachedSet==null) {
            throw new RuntimeException("cachedSet should not be null");
        }
        
   
        for (TreeNode kid:getChildren()) {
            ((TreeNodeImpl)kid).parentChanged();
        }
        // The parent's union of child sets is dropped so it is rebuilt on next use; the parent's
        // own cached set is left as is.
        if (getParent()!=null) {
            ((TreeNodeImpl)getParent()).childChanged();
        }
        return cachedSet;
    }

    public Map<String, IntSet> getTimeBalanceColumns() {
		return timeBalanceColumns;
	}

    public Set<String> getTimeBalanceColumnSet() {
		return timeBalanceColumnSet;
	}

    /**
     * With filtered children, the member's rows are narrowed to those some non-all child covers,
     * e.g. member rows {1..10} with child sets {2,3} and {5} give {2,3,5}.
     */
    private IntSet getMemberSet() {
        IntSet memberSet = getMember().getRowSet();
        if(childrenFiltered){
            memberSet = memberSet.and(getFilteredChildSet());
        }

        return memberSet;
    }





    public TreeNodeIteratorFactory getCustomIteratorFactory() {
		return customIteratorFactory;
	}

	public void setCustomIteratorFactory(
			TreeNodeIteratorFactory customIteratorFactory) {
		this.customIteratorFactory = customIteratorFactory;
	}


	public Iterator<TreeNode> createNodeIterator(TreeNode node,int level, boolean includeLeaves){
		// The factory chosen on this node applies to whatever start node is passed in.
		return this.customIteratorFactory !=null?customIteratorFactory.createNodeIterator(node, level, includeLeaves) : new TreeNodeIterator(node, level, includeLeaves );
	}
	
	/**
	 * Uses the depth set by setChildLevels, counted from this node as level 0.
	 */
	public Iterator<TreeNode> iterateLowestLevel() {
        return createNodeIterator(this, childLevels, false);
    }

   /**
     * Note that this also iterates the nodes that are NOT YET EXPANDED and the summaries !!!
    * @param level
    */
   public Iterator<TreeNode> iterateLevel(int level) {
       return createNodeIterator(this, level, false);
    }

    public Iterator<TreeNode> iterateLevelWithHigherLeaves(int level) {
        return createNodeIterator(this, level, true);
    }

    

    public DimensionMember getMember() {
        return member;
    }




    public List<TreeNode> getChildren() {
        return children;
    }
    public boolean hasChildren() {
        return children!=null && children.size()>0;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
        this.setLevel();
    }

    public void setChildLevels(int childLevels) {
        this.childLevels = childLevels;
    }

    public int getChildLevels() {
        return childLevels;
    }

    /**
     * Lets callers treat the root as its own parent.
     */
    public TreeNode getParentOrRoot() {
        return parent==null?this:parent;
    }

    /**
     * Climbs past All and measure members to the first node that is neither, then returns that
     * node's parent. Example: for a measure under All under a Region member, the result is the
     * Region member's parent; a climb that reaches the root returns the root.
     */
    public TreeNode getLogicalParent() {
        TreeNode firstNonAllNode = this;
        while (firstNonAllNode.getMember().isAll() || firstNonAllNode.getMember().isMeasure()) {
            if (firstNonAllNode.getParent()!=null) {
                firstNonAllNode = firstNonAllNode.getParent();
            }
            else {
                break;
            }
        }
        return firstNonAllNode.getParentOrRoot();
    }

    public TreeNode getRoot() {
        return axisRoot;
    }
    public void setRoot(TreeNode n) {
        axisRoot = n;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Uses the parent's current level, so descendants of a moved node keep stale levels until
     * their own setParent runs.
     */
    protected void setLevel() {
        this.level = parent==null?0:parent.getLevel()+1;
    }

    /**
     * A childless node counts as 1 and hidden children add nothing, so a node whose children are
     * all hidden reports 0.
     */
    public int getTotalLeafNodes() {
        if (children.size()==0) {
            return 1;
        }
        else {
            int total = 0;
            for (TreeNode c:children) {
                if (c.isVisible()) {
                    total += c.getTotalLeafNodes();
                }
            }
            return total;
        }
    }


   /**
    * Concatenates the levels of the All members on the path below the root, e.g. a node under All
    * members at levels 1 and 3 gets "13". The root and nodes with no All above them get "". It is
    * built once from the parent's flags, which are then fixed as well.
    */
   public String getSummaryFlags() {

      if(summaryFlags==null){
    	  if(parent==null){
    		  summaryFlags="";
    	  }else{
    		  summaryFlags=parent.getSummaryFlags();
    		  if(member.isAll()){
    			summaryFlags+=level;
    		  }
    	  }
      }
      return summaryFlags;
  }

   /**
    * All members are never expanded; otherwise the toggle inverts the level setting, e.g.
    * levelExpanded true with expansionToggled true reads as collapsed.
    */
   public boolean isExpanded() {
	   return !getMember().isAll() && (levelExpanded ^ expansionToggled);
  }




  public void setExpanded(boolean expanded) {
  }


  /**
   * Checks these cases in order. The root is visible, a hidden parent hides the node, and measures
   * show. A non-All member with an empty row set is hidden. Under a collapsed non-root parent only
   * All members show. Otherwise non-All members show, and All members show only with
   * levelIncludeAll. The call computes and caches the row set through getSet.
   */
  public boolean isVisible() {

      if(parent==null){ // Root is visible
          return true;
      }
    if(!parent.isVisible()){
      return false;
    }
	  if(getMember().isMeasure()){
		  return true;
	  }

      if(!member.isAll() && getSet()!=null && getSet().isEmpty()){
    	  return false;
      }
    if(!parent.isExpanded() && parent.getParent() != null){
        return member.isAll();
    }
    return !member.isAll() || isLevelIncludeAll();
    }

  /**
   * The parent's path plus this node's path name, built once; the root's path is empty.
   */
  public TreePath getPath() {
      if (path==null) {
          TreeNode node = getRealNode();
          if (node!=null && node.getParent()!=null) {
              path = new TreePath(node.getParent().getPath());
              path.add(getPathNodeName());
          }
          else {
              path = new TreePath();
          }
      }
      return path;
  }

    /**
     * Formatted from the member once and kept.
     */
    public String getName() {
        if (name == null) {
            name = new TreeNodeFormatter().format(member);
        }
        return name;
    }
   /*
    * Name of this node as used in tree paths; an empty name is replaced by EMPTY_NODE.
    */

    public String getPathNodeName(){
        String realNodeName= getRealNode().getName();
    	   return StringUtils.isEmpty(realNodeName)?EMPTY_NODE:realNodeName;
    }
    /**
     * Exact match on the name the child had when put in the map; null when absent.
     */
    public TreeNode getChild(String name) {
       return this.childrenByName.get(name);

    }
    /**
    * Follows the path names down from this node. EMPTY_NODE stands for an empty name.
    * Where no child has the wanted name, descends through the child named like the current node.
    * @param nodeNames
    * @return the matching node, or null if there is none
    */
    public TreeNode getChildByPath(TreePath  nodeNames) {

        TreeNode currNode = this;
        for(String name: nodeNames){
        		name=EMPTY_NODE.equals(name)?"":name;
        		
        		// Example: from a node named X whose only child is also named X, the path [A]
        		// moves to that child and returns its child A, or null if it has none.
        		while(currNode.getChild(name) == null){

        			TreeNode nextNode = currNode.getChild(currNode.getName());
        			if(nextNode == null){
        				return null;
        			}
        			currNode = nextNode;
        		}
        		currNode=currNode.getChild(name);
        }
        return currNode;

    }
    /**
     * Just calls the member's getExpression() by default.
     * @return
     */
    public Expression getExpression(ExpressionEvaluator evaluator) {
        return getMember().getExpression(evaluator);
    }

    /**
     * True when any child has non-empty summary flags, meaning an All member lies on its path
     * below the root.
     */
    public boolean hasSummaryAsChild() {
        boolean isSummary = false;

        if (hasChildren()) {
            for (TreeNode node: children) {
                if(node.getSummaryFlags().length() > 0){
                    isSummary =true;
                    break;
                }
            }
        }
        return isSummary;
    }

  /**
     * return true if this node or one of its ancestors is an "All" node
     * @return
     */
    public boolean isSummaryNode(){

       return getSummaryFlags().length()>0 ;
    }


    /**
     * The argument is ignored; any call makes the node a summary node by fixing its flags to a
     * non-empty constant.
     */
    public void setIsSummaryNode(String flag) {
    	this.summaryFlags="aggregate";
    }

    /**
     * ORs the set into this node's entry, then passes the same set to the parent, so every
     * ancestor's entry is the union of all sets recorded below it. Example: recording {1,2} on a
     * leaf and {3} on its sibling leaves the parent with {1,2,3}.
     */
    public void setTimeBalanceSet(IntSet set, String columnKey){
    	
    	if(timeBalanceColumns.get(columnKey)== null)
    		timeBalanceColumns.put(columnKey,set);
    	else{
    		IntSet old = timeBalanceColumns.get(columnKey);
    		old = old.or(set);
    		
    		timeBalanceColumns.put(columnKey,old);
    	}
    		
    	
    	
    	if(parent != null){
    		parent.setTimeBalanceSet(set,columnKey);
    	}
    }
    
    /**
     * Identity here; getPath and getPathNodeName call it so a subclass can resolve a different
     * node.
     */
    public TreeNode getRealNode(){

        return this;

    }

    /**
     * Walks this node and its children, visiting each node before its
     * children, or after them when depthFirst is set.
     *
     * @param v
     */
    public void walk(boolean depthFirst, TreeNodeVisitor v) {
        if (!depthFirst) {
            v.visit(this);
        }
        if (hasChildren()) {
            // Each child is cast to TreeNodeImpl, so a child of another TreeNode type makes the
            // walk throw.
            for (TreeNode node:getChildren()) {
                ((TreeNodeImpl)node).walk(depthFirst,v);
            }
        }
        if (depthFirst) {
            v.visit(this);
        }
    }

    public void walkDepthFirst(TreeNodeVisitor v) {
        walk(true,v);
    }

    public void walk(TreeNodeVisitor v) {
    	walk(false,v);
    }


	/**
     * Walks the children of this node using the specified iterator factory
     * and calling the visitor on each child determined by the factory
     *
     * @param v
     * @param iteratorFactory
     */
    public void walk(TreeNodeVisitor v, TreeNodeIteratorFactory iteratorFactory) {
    	// Children come from the factory at depth 1, so the factory decides which children are
    	// visited and in what order; the node itself is visited after them.
    	if (hasChildren() ) {
    		 Iterator<TreeNode> it = iteratorFactory.createNodeIterator(this, 1, false);
    		 while(it.hasNext()){
    			 TreeNode node=it.next();
    			 node.walk(v,iteratorFactory);
    		 }
           
        }
    	v.visit(this);

    }

     /**
      * This node serves as the factory, so its custom iterator factory, or a TreeNodeIterator,
      * drives every level of the walk.
      */
     public void walkWithDefaultIterator(TreeNodeVisitor v) {
       walk(v, this);
    }

    /**
     * Both entries are null with no children, and the same node with one child; the order is
     * TreeNodeIterator's, which also sorts the child list in place.
     */
    public List<TreeNode> getFirstAndLastChildrenOrdered() {
        Iterator<TreeNode> it = new TreeNodeIterator(this,1,false);
        TreeNode first = null;
        TreeNode current = null;
        boolean isFirst=true;
        while (it.hasNext()) {
            current = it.next();
            if (isFirst){
                isFirst=false;
                first = current;
            }
        }

        return Arrays.asList(first,current);
    }

    /**
     * Returns the largest absolute level in the subtree, not the depth below this node; a leaf
     * returns its own level.
     */
    public int getDeepestLevel() {
        Probe p = new Probe();
        walk(p);
        return p.deepest;
    }




    /**
     * Nearest measure on the path from this node to the root, this node included.
     */
    public MeasureDimensionMember findMeasureAbove() {
        if (member.isMeasure()) {
            return (MeasureDimensionMember) member;
        }
        if (parent!=null) {
            return parent.findMeasureAbove();
        }
        return null;
    }


    /**
     * First measure in pre-order: this node first, then each child's subtree in list order.
     */
    public MeasureDimensionMember findMeasureBelow() {
        if (member.isMeasure()) {
            return (MeasureDimensionMember) member;
        }

        if (hasChildren()) {
            for (TreeNode child:children) {
                MeasureDimensionMember measure = child.findMeasureBelow();
                if (measure!=null) {
                    return measure;
                }
            }
        }
        return null;

    }

    /**
     * The list for a level is built once, from whichever node asks first, and stored on the root
     * together with each node's index. Later calls for that level from any node get the same list,
     * with the level counted from that first caller.
     */
    public   List<TreeNode> getOrderedListForLevel(int level){

       if(getRoot()==null){
           throw new RuntimeException("unexpected NULL axis root !");

       }
       List<TreeNode>theList=((TreeNodeImpl)getRoot()).orderedLevelList.get(level);
       if(theList!=null){
           return theList;
       }

       TreeNodeIterator it=new TreeNodeIterator(this,level,false);
       
       theList=new ArrayList<TreeNode>();
       Map<TreeNode,Integer>treeMap=new HashMap<TreeNode,Integer>();
       int index=0;

       while(it.hasNext()){
           TreeNode n=it.next();
           theList.add(n);
           treeMap.put(n, index++);
       }
       ((TreeNodeImpl)getRoot()).orderedLevelList.put(level, theList);
       ((TreeNodeImpl)getRoot()).randomLevelMap.put(level,treeMap);

       return theList;


    }

    /**
     * When the index map is missing, it builds the level caches through getOrderedListForLevel and
     * reads the map again, throwing if it is still absent.
     */
    public   Map<TreeNode,Integer> getTreeNode2OrderedListIndexMap(int level){

        if(getRoot()==null){
           throw new RuntimeException("unexpected NULL axis root !");

        }
        Map<TreeNode,Integer>theMap=((TreeNodeImpl)getRoot()).randomLevelMap.get(level);
        if(theMap==null){
            getOrderedListForLevel(level);//make sure levels list are initialized
            theMap=((TreeNodeImpl)getRoot()).randomLevelMap.get(level);
            if(theMap==null){
                throw new RuntimeException("unexpected NULL randomLevelMap !");

            }
        }

        return theMap;

    }


      /**
         * Debugging aid: returns one line per leaf node, unsorted, listing the names on the path
         * from the root down to the leaf.
         * @param withLevels also print hash code, level and visibility of each node
         */


         public   String printTreeNodeLeavesUnordered(boolean withLevels){

            List<TreeNode>unordered=getUnorderedTreeNodeLeaves(this);
            List<String>resultStrings=new ArrayList<String>();

            TreeNode node;
            StringBuilder sb;
            for(TreeNode n:unordered){

                node=n;
                int levelCount=0;
                sb=new StringBuilder();
                List<String>list=new ArrayList<String>();

                TreeNode curr=node;
                while(curr!=null){

                    // Concatenating with an empty string turns a null name into the text null.
                    String result=curr.getName()+"";
                    if(withLevels){
                        result+="-"+curr.hashCode()+" L"+curr.getLevel()+" viz="+curr.isVisible();
                    }
                    list.add(result);
                    curr=curr.getParent();

                }

                 // Names were collected from the leaf upward and are printed from the root down,
                 // as BEGIN Leaf : .(root).(child).(leaf).
                 sb.append("BEGIN Leaf : ") ;
                int listSize=list.size();
                for(int i=listSize-1;i>=0;i--){
                    sb.append(".(").append(list.get(i)).append(")");
                }
                resultStrings.add(sb.toString());
            }

            String []resultArray=new String[unordered.size()];
            return printStringArray(resultStrings.toArray(resultArray));


         }

        /**
         * Joins the strings with a newline after each, the last one included.
         */
        protected   String printStringArray(String[]stringArray){

             StringBuilder sb=new StringBuilder();
             for(int i=0;i<stringArray.length;i++){

                  sb.append(stringArray[i]).append("\n");

             }
             return sb.toString();


         }


    /**
	     * See  {@link #printTreeNodeLeavesUnordered(boolean)} 
	     *   @param treeNode
	   */
    protected   List<TreeNode> getUnorderedTreeNodeLeaves(TreeNode treeNode){

        List<TreeNode>unordered=new ArrayList<TreeNode>();
        int level=0 ;// root of tree
            walkTreeUnordered(treeNode, unordered,level) ;

          return   unordered;

    }

    /**
     * Collects leaves in child-list order, ignoring sorters, visibility and expansion; a childless
     * start node is its own only leaf.
     */
    private void walkTreeUnordered(TreeNode tree ,List<TreeNode> unordered,int level){


        if(tree.hasChildren()){
            level++;
            TreeNode child;
            List<TreeNode>childList=tree.getChildren();
            int childCount=0;
            for(TreeNode n:childList){
                TreeNode node=n;
                child=node;
                childCount++;
                walkTreeUnordered(child, unordered,level);

            }

        }
        else{
            unordered.add(tree);
            return;


        }
    }

    public void setLevelExpanded(boolean levelExpanded) {
        this.levelExpanded = levelExpanded;
    }

    public boolean isLevelExpanded() {
        return levelExpanded;
    }

    public void setExpansionToggled(boolean expansionToggled) {
        this.expansionToggled = expansionToggled;
    }

    public boolean isExpansionToggled() {
        return expansionToggled;
    }

    public boolean isHideAllForSingleMember() {
        return hideAllForSingleMember;
    }

    public void setHideAllForSingleMember(boolean hideAllForSingleMember) {
        this.hideAllForSingleMember = hideAllForSingleMember;
    }


    /**
     * Yields the nodes exactly level steps below the start node, with level 0 yielding the start
     * node itself. It keeps a stack holding one child iterator per depth, and the stack size minus
     * one is the depth of the nodes the top iterator yields.
     */
    protected static class TreeNodeIterator implements Iterator<TreeNode> {

        protected int level;
        protected Stack <Iterator<TreeNode>> iters = new Stack<Iterator<TreeNode>>();
        protected TreeNode next;
        /**
         * When true, a node above the target depth that has no children is yielded in place of its
         * missing descendants.
         */
        protected boolean includeHigherLeaves = false;
        protected TreeNode parent;

        public TreeNodeIterator(TreeNode parent, int level, boolean includeHigherLeaves){
        	
              this.includeHigherLeaves = includeHigherLeaves;
              this.level = level;
              this.parent =parent;
              // The bottom iterator runs over the start node alone.
              iters.push(getIterator(null));
        }
        
        /**
         * Sorts the node's own child list in place with its sorter, so iterating reorders the
         * tree's children.
         */
        private Iterator<TreeNode> getIterator(TreeNode currNode){
            List<TreeNode> kids;

            if (currNode==null) {
                kids = Arrays.asList(parent);
            }
            else {
            	kids=currNode.getChildren();

                 if(currNode.getSorter()!=null){
                	Collections.sort(kids, currNode.getSorter());

                 }

            }

            return kids.iterator();

        }
        
        /**
         * For a node whose level is hidden, merges its children with the children of every
         * remaining sibling from the current iterator, consuming that iterator. The merged list is
         * sorted with the first node's sorter, so the hidden level is flattened into one sequence.
         */
        private Iterator<TreeNode> getIterator(TreeNode firstNode,Iterator<TreeNode> iterator){
            List<TreeNode> kids;

            kids = new ArrayList<TreeNode>(firstNode.getChildren());

            while(iterator.hasNext()){
                kids.addAll((iterator.next()).getChildren());
            }
            
            if(firstNode.getSorter()!=null){
            	Collections.sort(kids, firstNode.getSorter());
            }

            return kids.iterator();

        }

        private Iterator<TreeNode> lastIterator(){
            return iters.peek();
        }

        public boolean hasNext() {
            return hasNextAndCache();
        }

		/**
		 * Descends while the stack is no deeper than level, pushing each node's child iterator;
		 * exhausted iterators are popped so the walk resumes at the next sibling higher up.
		 * Example with level 1: the start node's child iterator is pushed, the stack size becomes
		 * 2, and its first child becomes next.
		 */
		public boolean hasNextAndCache() {
			while (next == null) {
				while (iters.size() > 0 && !lastIterator().hasNext()) {
					iters.pop();
				}
				if (iters.isEmpty()) {
					break;
				}

				while (iters.size() <= level && lastIterator().hasNext()) {
					TreeNode currNode = lastIterator().next();
					Iterator<TreeNode> kidi = null;

					if (!currNode.isLevelVisible()) {
						kidi = getIterator(currNode, lastIterator());
					} else {
						kidi = getIterator(currNode);
					}
					// A childless node above the target depth is skipped unless higher leaves are
					// included.
					if (kidi.hasNext()) {
						iters.push(kidi);
					} else if (includeHigherLeaves) {
						next = currNode;
						break;
					}
				}
				// Nodes are yielded only from a stack of exactly level+1 iterators, the target
				// depth.
				if (next == null && iters.size() == level + 1
						&& lastIterator().hasNext()) {
					next = lastIterator().next();
				}
			}
			return next != null;
		}

        /**
         * Returns null rather than throwing once the iteration is exhausted.
         */
        public TreeNode next() {
            hasNextAndCache();
            TreeNode ret = next;
            next = null;
            return ret;
        }

        public void remove() {
          throw new UnsupportedOperationException("can't remove from this iterator");
        }

    }


     /**
      * Tracks the largest absolute level among visited nodes, starting from 0.
      */
     private class Probe implements TreeNodeVisitor {
        int deepest;

        Probe() {
            deepest=0;
        }

        public void visit(TreeNode node) {
            if (node.getLevel() > deepest) {
                deepest = node.getLevel();
            }
        }
    }

     public boolean isMergeSingleAllBeneathSingleAll(){
    	 return this.mergeSingleAllBeneathSingleAll;
     }

     public void setMergeSingleAll(boolean mergeSingleAllBeneathSingleAll){
    	 this.mergeSingleAllBeneathSingleAll=mergeSingleAllBeneathSingleAll;
     }

	public void setSorter(Comparator<TreeNode> sorter) {

		this.sorter=sorter;
	}

	public Comparator<TreeNode> getSorter(){
		// A node with no sorter of its own, whose level is hidden and that is not the root, uses
		// its parent's sorter, recursively.
		if(this.sorter==null && !isLevelVisible() && !isRoot() ){//going up to find sorter
			return this.getParent().getSorter();
		}

		return this.sorter;
	}

	public String toString() {
		return String.valueOf(getPath());
	}

     private void parentChanged(){

     }

    /**
     * Called from a child's calcSet so the union of child member sets is rebuilt on next use.
     */
    private void childChanged(){
        filteredChildSet = null;
    }
    
    public boolean areChildrenFiltered() {
        return childrenFiltered;
    }

    /**
     * Marks this node and every ancestor, so each of them narrows its member rows to its
     * children's union.
     */
    public void setChildrenFiltered(){
         this.childrenFiltered=  true;
        if(this.parent!=null){
            this.parent.setChildrenFiltered();
        }
    }
    /**
     * Shared with the source by copyNode rather than copied.
     */
    protected  NodeAttributes nodeAttributes;

    public void setNodeAttributes(NodeAttributes att){
         this.nodeAttributes=att;
    }


    public NodeAttributes getNodeAttributes(){
         return this.nodeAttributes;
    }


    public void setCacheMySet(boolean cacheMySet) {
    }
    
    /**
     * Copies this node and, through copyNode, its whole subtree.
     */
    public TreeNode makeCopy() {
        return new TreeNodeImpl(this);
    }



}
