/*
 * Tree node for an olap4j axis: each node wraps an Olap4jDimensionMember, and leaves carry an
 * olap4j Position whose ordinal fixes their visual order. getOrderedTreeNodeLeaves walks the tree,
 * wraps positioned nodes in AxisLeaf records and sorts them by ordinal with AxisLeafComparator.
 * Navigation helpers climb to the nearest SINGLE_VALUE or PARENT ancestor, or descend to a
 * representative leaf that prefers ALL members. Path parsing, level resets and debug printing work
 * on the same parent/child links inherited from TreeNodeImpl.
 */
package com.brirenex.commons.dimengine;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.olap4j.Position;

public class Olap4jTreeNode extends TreeNodeImpl implements TreeNode, Serializable{

	private static Logger log = LogManager.getLogger(Olap4jTreeNode.class);
    
    private boolean rightJustifiedForJS = false;

    private Olap4jDimensionDataSet.PositionMemberRoot pmRoot;

	/**
	 * New nodes start expanded.
	 */
	Olap4jTreeNode(TreeNode parent, DimensionMember member) {
		super(parent, member);
        this.setExpanded(true);
	}

    //copy constructor
    public Olap4jTreeNode(Olap4jTreeNode other){
        // The copy shares the same PositionMemberRoot reference as the source node.
        super(other);
        pmRoot = other.pmRoot;
        rightJustifiedForJS=other.rightJustifiedForJS;
    }

	void setDimensionMember(DimensionMember dm){
		member = dm;
	}

	@Override
	public boolean isVisible(){
		return true;
	}
	
	@Override
	public Olap4jDimensionMember getMember(){
		return (Olap4jDimensionMember)super.getMember();
	}

	@Override
	public Olap4jTreeNode getParent(){
		return (Olap4jTreeNode)super.getParent();
	}

    public void setPositionMemberRoot(Olap4jDimensionDataSet.PositionMemberRoot pmr){
        pmRoot = pmr;
    }

    Olap4jDimensionDataSet.PositionMemberRoot getPositionMemberRoot(){
        return pmRoot;
    }
    boolean isRightJustifiedForJS(){ return rightJustifiedForJS; }

    void setRightJustifiedForJS(boolean b){
        rightJustifiedForJS = b;
    }

    

    // get a list of decoded path segments, skipping empty nodes
	public static List<String> getPathSegments(String path){
		// Parsing must yield at least one segment, because the first one is read unconditionally.
		List<String> nodeNames = TreePath.parsePath(path);
        if(nodeNames.get(0).equals("")){
				nodeNames.remove(0);
			}
		List<String> pathSegments = new ArrayList<String>();
		for(String encodedName : nodeNames){
			// "empty_node" segments are dropped before decoding, so they never appear in the
			// result.
			if(encodedName.equals("empty_node")){continue;}
			String name;
			try {
				name = URLDecoder.decode(encodedName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// The JVM always supports UTF-8, so this branch is not expected to run.
				throw new RuntimeException("no way!", e);
			}
			pathSegments.add(name);
		}
		return pathSegments;
	}

	@Override
	public TreeNode getRealNode(){
		// Climbs from this node through its ancestors to the first one whose member is
		// SINGLE_VALUE or PARENT. The result is null if no node up to the root qualifies.
		Olap4jTreeNode node = this;
		while(node != null){
			if(node.isRealNode()){ break; }
			node = node.getParent();
		}
		return node;
	}
	
	private boolean isRealNode(){
		Olap4jDimensionMember member = this.getMember();
		switch(member.getDimensionMemberType()){
			case SINGLE_VALUE:
				return true;
			case PARENT:
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean isExpanded(){
		// Nodes holding an ALL member always report expanded, whatever flag was stored.
		return super.isExpanded() || getMember().isAll();
	}
	
	// Test if a level is visible
	@Override
	public boolean isLevelVisible() {
		// Decides in order: the root is hidden, a null member or a member without a query level is
		// shown, and otherwise the query level's visibility flag decides.
		if( this.isRoot() ){
			// The root is never visible
			return false;
			}
		DimensionMember dimensionMember = this.getMember();
		
		// Null means not a level member, assume we're okay...
		if( dimensionMember == null ){
			return true;
			}
		//
		// Non-level members - also assume we're okay...
		// 
		if( dimensionMember != null && ((Olap4jDimensionMember)dimensionMember).queryLevel == null ) {
			return true;
		}
		// Level members 
		// return the value of the visible field.
		return dimensionMember != null && ((Olap4jDimensionMember)dimensionMember).queryLevel != null && ((Olap4jDimensionMember)dimensionMember).queryLevel.isVisible();
	}
	
	public TreeNode getLeafNode() {
	  // Follows single-child chains downward. Where a node branches, it takes the child holding an
	  // ALL member, or else the first child. For example, children [A, All, B] lead into All. It
	  // stops at the first node without children.
	  TreeNode tmpNode = this;
	  while( tmpNode.hasChildren() ) {
	    if( tmpNode.getChildren().size()==1 ) {
	      tmpNode = tmpNode.getChildren().get(0);
	    } else {
	      tmpNode = ((Olap4jTreeNode)tmpNode).getAllDimensionMemberTreeNode();
	    }
	  }
	  return tmpNode;
	}
	
	private TreeNode getAllDimensionMemberTreeNode() {
	  for( TreeNode subNode : this.getChildren() ) {
	    if( subNode.getMember() instanceof Olap4jAllDimensionMember ) {
	      return subNode;
	    }
	  }
	  return this.getChildren().get(0);
	}

  public String getKey(){
    // The debug name includes type suffixes and placeholder depth, so PARENT and EMPTY_PLACEHOLDER
    // nodes get keys distinct from a plain member with the same name.
    return this.getMember().getDebugName();
  }

  public String getDebugName(boolean verboseLevel){
      String s = this.getMember().getDebugName();
      if( verboseLevel ){
        s = s + " L"+this.getLevel();
      }
      return s;
  }

  void resetLevels(){
    // This node's level is reset before its children, recursing through every descendant.
    this.setLevel();
    for(TreeNode n:this.getChildren()){
      Olap4jTreeNode node = (Olap4jTreeNode)n;
      node.resetLevels();
    }
  }

    // for debugging operations

    private void walkTreeUnordered(TreeNode tree, List<TreeNode> unordered, int level){
      // Adds childless nodes to the list depth-first, in child order.
      List<TreeNode> childList;
      Olap4jDimensionMember dm;
      Position p;
      if( tree.hasChildren() ){
        level++;
        childList = tree.getChildren();
        int childCount = 0;
        for(TreeNode n:childList){
          Olap4jTreeNode node = (Olap4jTreeNode)n;
          childCount++;
          walkTreeUnordered(node, unordered, level);
        }
        return;
      }
      dm = (Olap4jDimensionMember)tree.getMember();
      p = dm.getPosition();
      String ordinal = p == null ? "NULL POSITION" : Integer.toString(p.getOrdinal());
      unordered.add(tree);
    }

    String printTreeNodeLeavesWithLevelsUnordered(){
      return printTreeNodeLeavesUnordered(true);
    }
    public String printTreeNodeLeavesUnordered(){
      return printTreeNodeLeavesUnordered(false);
    }

    @Override
    public String printTreeNodeLeavesUnordered(boolean withLevels) {
      List<TreeNode> unordered=getUnorderedTreeNodeLeaves(this);
      List<String> resultStrings = new ArrayList<>();
      for(TreeNode n:unordered){
        Olap4jTreeNode node = (Olap4jTreeNode)n;
        int levelCount = 0;
        StringBuilder sb = new StringBuilder();
        List<String> list = new ArrayList<>();
        Olap4jTreeNode curr = node;
        // The list is filled from the leaf up to the root, and the loop below prints it in reverse
        // so the root comes first.
        while(curr != null){
          String result = curr.getKey()+"";
          if( withLevels ){
            result=result+"-"+curr.hashCode()+" L"+curr.getLevel();
          }
          list.add(result);
          curr = curr.getParent();
        }
        Olap4jDimensionMember member =  node.getMember();
        Position pos = member.getPosition();
        int ordinal = -999;
        if( pos != null ){
          ordinal = pos.getOrdinal();
        }
        sb.append("BEGIN Leaf  @Position="+ordinal+": ");
        for(int listSize=list.size(),i=listSize-1; i >= 0; i--){
          sb.append(".("+list.get(i)+")");
        }

        resultStrings.add(sb.toString());
      }
      String[] resultArray = new String[unordered.size()];
      return printStringArray(resultStrings.toArray(resultArray) );
    }


 // The 'correct' (visually sorted) list of LEAF Nodes for this Rollup.

  public List<TreeNode> getOrderedTreeNodeLeaves(){
    // Every node with a Position is included, not just childless ones. Collections.sort is stable,
    // so nodes with equal ordinals keep the walk order. Ordinals 5, 2, 9 come out as 2, 5, 9.
    List<AxisLeaf> list = new ArrayList<AxisLeaf>();
    walkTree(this,list);
    Collections.sort(list,new AxisLeafComparator());
    List<TreeNode> ordered = new ArrayList<TreeNode>();
    for(int i=0,size=list.size(); i<size; i++){
      AxisLeaf leaf = list.get(i);
      ordered.add(leaf.getTreeNode());
    }
    return ordered;
  }

  private void walkTree(Olap4jTreeNode tree, List<AxisLeaf> unorderedList){
    List<TreeNode> childList;
    Olap4jDimensionMember dm;
    Position pos;
    // Children are recursed into before the node itself is added, giving post-order.
    if( tree.hasChildren() ){
      childList = tree.getChildren();
      for(TreeNode n:childList){
        Olap4jTreeNode node = (Olap4jTreeNode)n;
        walkTree(node, unorderedList);
      }
    }
    dm = tree.getMember();
    pos = dm.getPosition();
    if( pos == null ){
      return;  //Skip non-LEAF nodes which have a null Position.
    }
    unorderedList.add(newAxisLeaf(tree));
  }

  private AxisLeaf newAxisLeaf(Olap4jTreeNode treeNode){
    Olap4jDimensionMember member = treeNode.getMember();
    Position pos = member.getPosition();
    if( pos == null ){
      throw new RuntimeException("Fatal ERROR.  Attempt to make an AxisLeaf out of a non-Leaf TreeNode:  member has no Position.");
    }
    int ordinal = pos.getOrdinal();
    return new AxisLeaf(treeNode, ordinal);
  }

  /**
   * Pairs a node with the ordinal of its Position, read when the leaf is made.
   */
  static class AxisLeaf {
    private int ordinal;
    private Olap4jTreeNode treeNode;
    private AxisLeaf(Olap4jTreeNode node, int ord){
      treeNode = node;
      ordinal = ord;
    }
    int getOrdinal(){
      return ordinal;
    }
    Olap4jTreeNode getTreeNode(){
      return treeNode;
    }
  }

  /**
 * Compare two TreeNodes in an OLAP Axis using the 'ordinal' of their Position objects.
 */
  class AxisLeafComparator implements Comparator<AxisLeaf>{
    @Override
    public int compare(AxisLeaf leaf1, AxisLeaf leaf2) {
      // Rereads ordinals from each member's Position rather than using AxisLeaf's stored ordinal,
      // so both members need a Position. It returns -1, 0 or 1 instead of subtracting, which
      // cannot overflow.
      TreeNode n1 = (TreeNode)leaf1.getTreeNode();
      TreeNode n2 = (TreeNode)leaf2.getTreeNode();

      Olap4jDimensionMember dm = (Olap4jDimensionMember)n1.getMember();
      int p1  = dm.getPosition().getOrdinal();
      dm = (Olap4jDimensionMember)n2.getMember();
      int p2 = dm.getPosition().getOrdinal();
      if( p1 == p2 ){
        return 0;
      }
      return (p1 < p2) ? -1 : 1;
    }
  }

  @Override
  public boolean isFirstLevelAggregateApplicable(String dateField) {
    return false;
  }

  @Override
  public TreeNode makeCopy() {
      return new Olap4jTreeNode(this);
  }

}
