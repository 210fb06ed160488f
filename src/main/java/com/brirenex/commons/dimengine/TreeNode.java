package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.TreeNodeIteratorFactory;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.intset.IntSet;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/******************************************************************************	
 * Tree node object for wrapping the dimension members that come from the columns
 * on the row of the dataset. The TreeNode object then provides access to the lower-level
 * IntSet information and DimensionMember objects that allow one to do actual calculations
 * on members.
 *
 */
public interface TreeNode extends TreeNodeIteratorFactory {

	/**
	 * Adds a child to the node.
	 *
	 * @param childNode the child node
	 */
	public abstract void addChild(TreeNode childNode);

	/**
	 * Updates a child. This should only be called when updating a child in the context of
	 * copying a calculated member.
	 *
	 * @param child the child
	 */
	public abstract void updateChild(TreeNode child);
	
	/**
	 * Gets the child node with the name given.
	 * 
	 * @param name Name of the child we're looking for
	 * @return Returns the child, or Null if one was not found.
	 */
	public abstract TreeNode getChild(String name);

	/**
	 * Finds the child associated with the matching path element.
	 *
	 * @param path the path
	 * @return the child by path
	 */
	public TreeNode getChildByPath(TreePath path);
	
	/**
	 * Gets the children.
	 *
	 * @return the children
	 */
	public abstract List<TreeNode> getChildren();

	/**
	 * Return the deepest level of this tree node.
	 *
	 * @return the deepest level
	 */
	public abstract int getDeepestLevel();

	/**
	 * Construct the defining expression for this node of the tree, using
	 * all members underneath this tree.
	 * 
	 * @param expressionEvaluator
	 * 
	 * @return	an expression representing the filter condition used to define
	 * 			this part of the tree
	 */
	public abstract Expression getExpression(ExpressionEvaluator expressionEvaluator);

	/**
	 * Gets the level at which this node is a part of the tree.
	 *
	 * @return the level
	 */
	public abstract int getLevel();

	/**
	 * Gets the dataset type associated with this node.
	 * 
	 * @return the dataset type
	 */
	String getDsType();
	
	/**
	 * If using auto-grouping, means the node that is the logical parent for this one. Grouping
	 * nodes have the parent of the source node, yet the logical parent is the source node.
	 *
	 * @return the logical parent
	 */
	public TreeNode getLogicalParent();
	
	/**
	 * Get the member for this TreeNode
	 * 
	 * @return
	 */
	public DimensionMember getMember();
	
	/**
	 * Gets the name of the node.
	 *
	 * @return the name
	 */
	public abstract String getName();
	
	/**
	 * Gets the path node name of the node.
	 *
	 * @return the name
	 */
	public abstract String getPathNodeName();

	/**
	 * Gets the parent of this node, eventually leading up to the root of the tree.
	 *
	 * @return the parent
	 */
	public abstract TreeNode getParent();
	
	/**
	 * Gets the parent or root.
	 *
	 * @return the parent or root
	 */
	public abstract TreeNode getParentOrRoot();
	
	/**
	 * Gets the path.
	 *
	 * @return the path
	 */
	public abstract TreePath getPath();
		
	/**
	 * Get the "real" node, which may not be this one. This is the case when
	 * there are multiple logical headers created around the same intset. We return
	 * the node that was used to create the set, not the one that was created
	 * to link it.
	 * 
	 * @return
	 */
	public TreeNode getRealNode();
	
	/**
	 * Gets the root of the tree.
	 *
	 * @return the root
	 */
	public abstract TreeNode getRoot();
	
	/**
	 * Sets the root of the tree.
	 *
	 * @param rootNode the root node
	 */
	public abstract void setRoot(TreeNode rootNode);


	/**
	 * Gets the set.
	 *
	 * @return the set
	 */
	public abstract IntSet getSet();

	/**
	 * Gets the column set.
	 *
	 * @param columnName the column name
	 * @return the column set
	 */
	public IntSet getColumnSet(String columnName);

	/**
	 * Return flag showing which summaries (if any) to add
	 * at the leaf level of this tree.
	 * 
	 * @return
	 */
	public abstract String getSummaryFlags();

	/**
	 * Gets the total leaf nodes.
	 *
	 * @return the total leaf nodes
	 */
	public abstract int getTotalLeafNodes();

	/**
	 * Checks for children.
	 *
	 * @return true, if successful
	 */
	public abstract boolean hasChildren();

	/**
	 * Checks whether a summary node is among the children.
	 *
	 * @return true, if a child is a summary
	 */
	public abstract boolean hasSummaryAsChild();

	/**
	 * Determines if is expanded.
	 *
	 * @return true, if is expanded
	 */
	public abstract boolean isExpanded();

	/**
	 * Determines if this node is visible.
	 *
	 * @return true, if is visible
	 */
	public abstract boolean isVisible();

	/**
	 * Determines if the level of this node is visible.
	 *
	 * @return true, if the level is visible
	 */
	public abstract boolean isLevelVisible();

	/**
	 * Iterate level.
	 *
	 * @param level the level
	 * @return the iterator
	 */
	public abstract Iterator<TreeNode> iterateLevel(int level);

	/**
	 * Iterate level with higher leaves.
	 *
	 * @param level the level
	 * @return the iterator
	 */
	public abstract Iterator<TreeNode> iterateLevelWithHigherLeaves(int level);

	/**
	 * Iterate lowest level.
	 *
	 * @return the iterator
	 */
	public abstract Iterator<TreeNode> iterateLowestLevel();

	/**
	 * Prints the tree node leaves to string.
	 *
	 * @return the string
	 */
	public abstract String printTreeNodeLeavesUnordered(boolean summary);
	
	/**
	 * Removes the child.
	 *
	 * @param treeNode the tree node
	 * @return true, if successful
	 */
	public abstract boolean removeChild(TreeNode treeNode);

	/**
	 * Sets the children.
	 *
	 * @param children the new children
	 */
	public abstract void setChildren(List<TreeNode> children);
	
	/**
	 * Clears the children from the node and sets them as calculated or not.
	 */
	public void resetChildren();
	
	/**
	 * Sets the expanded.
	 *
	 * @param expanded the new expanded
	 */
	public abstract void setExpanded(boolean expanded);

	/**
	 * Sets the parent.
	 *
	 * @param parent the new parent
	 */
	public abstract void setParent(TreeNode parent);

	/**
	 * Walk.
	 *
	 * @param visitor the visitor
	 */
	public abstract void walk(TreeNodeVisitor visitor);

	/**
	 * Walks depth first so that all the children of a node are processed before
	 * processing the node itself. This is necessary in crosstab where if summary fields
	 * were included, it is the leaves that get summarized at each level.
	 * 
	 * @param visitor
	 */
	public void walkDepthFirst(TreeNodeVisitor visitor);
	
	/**
	 * Walk.
	 *
	 * @param visitor the visitor
	 * @param factory the factory
	 */
	public abstract void walk(TreeNodeVisitor visitor, TreeNodeIteratorFactory factory);
	
	/**
	 * Walk using the default setup and don't use any TreeNodeToggleHandlers.
	 *
	 * @param visitor the visitor
	 */
	public abstract void walkWithDefaultIterator(TreeNodeVisitor visitor);
	
	/**
	 * Gets the first and last children ordered.
	 *
	 * @return the first and last children ordered
	 */
	public abstract List<TreeNode> getFirstAndLastChildrenOrdered();

	/**
	 * Finds the nearest measure that appears to the left in the tree hierarchy.
	 *
	 * @return the measure dimension member
	 */
	public MeasureDimensionMember findMeasureAbove();

	/**
	 * Finds the nearest measure that appears to the right in the tree hierarchy.
	 *
	 * @return the measure dimension member
	 */
	public MeasureDimensionMember findMeasureBelow();

	
	/**
	 * Sets the child levels.
	 *
	 * @param levels the new child levels
	 */
	public void setChildLevels(int levels);
	
	/**
	 * Gets the child levels.
	 *
	 * @return the child levels
	 */
	public  int getChildLevels();
	
	/**
	 * Returns the depth of visibility of this subtree, where 1 is the level of
	 * the call of this method, which may or may not be 0, depending on
	 * expansion states.
	 *
	 * @return the visible level
	 */
	public Integer getVisibleLevel();

	/**
	 * Returns whether a node is the root of the tree or not.
	 *
	 * @return true, if is root
	 */
	public boolean isRoot();
	
	
	/**
	 * Sets the sorter.
	 *
	 * @param sorter the new sorter
	 */
	public void setSorter(Comparator<TreeNode> sorter);
	
	/**
	 * Gets the sorter.
	 *
	 * @return the sorter
	 */
	public Comparator<TreeNode> getSorter();
	
	/**
	 * Are children filtered?
	 * 
	 * @return true if the filter flag is set
	 */
	public boolean areChildrenFiltered();

	/**
	 * Indicate that the children of this node are filtered against something else.
	 */
	public void setChildrenFiltered();

	/**
	 * If an iterator factory is set using this method, only that
	 * factory will be used to iterate the hierarchy. If it is not set, then
	 * the typical method will be used of checking for a visitor-specific
	 * iterator, then walking the hierarchy to see if the node needs to be
	 * checked for node-specific visitors.
	 * 
	 * @return
	 */
	public TreeNodeIteratorFactory getCustomIteratorFactory();
	
	/**
	 * If an iterator factory is set using this method, only that
	 * factory will be used to iterate the hierarchy. If it is not set, then
	 * the typical method will be used of checking for a visitor-specific
	 * iterator, then walking the hierarchy to see if the node needs to be
	 * checked for node-specific visitors.
	 * 
	 * @param iteratorFactory
	 */
	public void setCustomIteratorFactory(TreeNodeIteratorFactory iteratorFactory);
	
	/**
	 * Sets the node attributes.
	 *
	 * @param attributes the new node attributes
	 */
	public void setNodeAttributes(NodeAttributes attributes);

	/**
	 * Gets the node attributes.
	 *
	 * @return the node attributes
	 */
	public NodeAttributes getNodeAttributes();

	/**
	 * Make a copy of this node, being sure to deep-copy the expression duplicator,
	 * int set, parent and then children if any.
	 *
	 * @return the tree node
	 */
	public TreeNode makeCopy();
	
	/**
	 * Gets whether this is a summary node or not.
	 *
	 * @return whether this is a summary node
	 */
	public boolean isSummaryNode();
	
	/**
	 * Set the calculated dimension member set for this
	 * measure node
	 * 
	 * @param set
	 * @param key
	 */
	public void setTimeBalanceSet(IntSet set, String key);
	
	/**
	 * Returns whether this measure node has a time balance
	 * for the key that is passed in.
	 * 
	 * @param key
	 * @return
	 */
	public boolean isTimeBalance(String key);

	/**
	 * Sets the time balance operator for this measure node.
	 * 
	 * @param operator
	 */
	public void setTimeBalance(String operator);
	
	/**
	 * Updates the intset on the node to the newly calculated value.
	 * @param value to be processed
	 * @param operator used to process the value
	 */
	public void updateIntSet(IntSet value, String operator);	
	
	/***
	 * Verify if the node requires update based on operator processed.
	 * @param operator used for the measure node
	 * @param filter used that require the update
	 * @return true if update needed
	 */
	public boolean isUpdateRequired(String operator, String filter);

	/***
	 * Verify if it is a time Balance based on operator processed.
	 * @param operator to be processed
	 * @return true if time Balance
	 */
	public boolean isTimeBalanceOperation(String operator);
	
	/***
	 * Verify if it is a first or last first level aggegate.
	 * @param type the reference type used to determine if firs or last
	 * @return true if first level aggregate
	 */
	public boolean isFirstLevelAggregateApplicable(String type);
	
	/**
	 * Set that the node is first last date field and needs a change in the intset as part of the node.
	 * @param dateFieldLevel true if date field is at lower level
	 */
	public void setDateFieldAtLowerLevel(boolean dateFieldLevel);
	
	/**
	 * Does the node contain a date field that is first last and needs a change in the intset as part of the node.
	 * @return true if date field is at lower level
	 */
	public boolean initDateFieldLevel(String timeBalance);

	/**
	 * Does the subtree node contain a date field that is first last and needs a change in the intset as part of the node.
	 * @return true if date field is at lower level
	 */
	public boolean isDateFieldAtLowerLevel();

	/**
	 * Set that all the sub nodes of the subtree is first last date field and needs a change in the intset as part of the node.
	 * @param dateFieldLevel true if date field is at lower level
	 */
	public void setDateFieldAllLowerLevel(boolean dateFieldLevel);
	
	/**
	 * Interface for visitors of a TreeNode tree structure.
	 *
	 */
	public interface TreeNodeVisitor {
		
		/**
		 * Visit.
		 *
		 * @param node the node
		 */
		public void visit(TreeNode node);
	}

}
