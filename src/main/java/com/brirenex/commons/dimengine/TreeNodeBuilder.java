package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.axistransform.AxisTransformer;
import com.brirenex.commons.dimengine.axistransform.AxisTransformerFactory;
import com.brirenex.commons.query.QueryAxis;

import java.util.List;
import java.util.Set;

/******************************************************************************
 * Builds a tree structure of TreeNode objects.
 *
 */
public interface TreeNodeBuilder {

	/**
	 * Gets the axis.
	 *
	 * @return the axis
	 */
	public QueryAxis getAxis();
	
	/**
	 * Adds the members of the given dimensions, and their children, under the current node.
	 */
	public void addChildrenRecursively(TreeNode currentNode, List<Dimension> dim);

	/**
	 * Sets the default for whether to hide or show the dimension.
	 *
	 * @param hide the new hide all for single member
	 */
	public void setHideAllForSingleMember(boolean hide);
	
	/**
	 * Checks if is hide all for single member.
	 *
	 * @return true, if is hide all for single member
	 */
	public boolean isHideAllForSingleMember();
	
	/**
	 * Sets the set of nodes toggled.
	 *
	 * @param set the new toggled node list
	 */
	public void setToggledNodeList(Set<String> set);
	
	/**
	 * Gets the list of nodes toggled in this axis' tree.
	 *
	 * @return the toggled node list
	 */
	public Set<String> getToggledNodeList();
	
	/**
	 * Gets the transformer.
	 *
	 * @return the transformer
	 */
	public AxisTransformer<?> getTransformer();
	
	/**
	 * Sets the transformer.
	 *
	 * @param transformer the new transformer
	 */
	public void setTransformer(AxisTransformer<?> transformer);
	
	/**
	 * Sets the transformer.
	 *
	 * @param factory the factory
	 * @param dds the dds
	 */
	public void setTransformer(AxisTransformerFactory factory, DimensionDataSet dds);
	
	/**
	 * How many nodes should be allowed for this render.
	 *
	 * @return the node limit
	 */
	public int getNodeLimit();
	
	/**
	 * Sets the node limit.
	 *
	 * @param limit the new node limit
	 */
	public void setNodeLimit(int limit);
			
	/**
	 * Extension for not needing to know the type of Tree Node to enter.
	 * @param parentNode
	 * @param member 
	 * @return new child
	 */
	public TreeNode tryNode(TreeNode parentNode, DimensionMember member);

	/**
	 * Create the root node for the tree using all the dimensions in the list.
	 *
	 * @param list the list
	 * @param path the path
	 * @param pathElementName the path element name
	 * @return the tree node
	 */
	public TreeNode createRootNode(List<Dimension> list, String path, String pathElementName);
	
	/**
	 * Creates the node.
	 *
	 * @param parentNode the parent node
	 * @param dimMember the dim member
	 * @return the tree node
	 */
	public TreeNode createNode(TreeNode parentNode, DimensionMember dimMember);

	/**
	 * Sets whether it's row or column time balance functions.
	 * @param isRow
	 */
	void setTimeBalance(boolean isRow);
}
