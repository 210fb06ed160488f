/*
 * Provides the state that transformers share: the transformation, the dimension data set, the
 * axis, the builder and a node sorter that is fetched lazily. Subclasses supply transform.
 * transformRecursively applies it in pre-order, first to the node and then to each child's
 * subtree.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeBuilder;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;

import java.io.Serializable;

@SuppressWarnings("rawtypes")
public abstract class BaseTransformer<T extends AxisTransformation>
  implements AxisTransformer<T>, Serializable {
	
  private T xform;
  private DimensionDataSet dimensionDataSet;
  private QueryAxis axis;
  private TreeNodeBuilder builder;
  /**
   * Fetched from the dimension data set on the first call to getNodeSorter and cached; it is not
   * refreshed if the transformation or the data set changes later.
   */
  private NodeSorter<T> sorter;

  @Override
  public T getTransformation() {
    return xform;
  }

  @Override
  public void setTransformation(T xform) {
    this.xform = xform;
  }

  @Override
  public DimensionDataSet getDimensionDataSet() {
    return dimensionDataSet;
  }

  @Override
  public void setDimensionDataSet(DimensionDataSet dimensionDataSet) {
    this.dimensionDataSet = dimensionDataSet;
  }

  @Override
  public boolean transformRecursively(TreeNode node) {
    // The node is transformed before its children are read, so any children that transform adds or
    // removes decide what is visited next.
    boolean changed = transform(node);
    for (TreeNode kid: node.getChildren())
      changed |= this.transformRecursively(kid);
    return changed;
  }

  // ===========================================================================
  // the following are helper methods common to most transformers
  // ===========================================================================

  @Override
  public TreeNodeBuilder getBuilder() {
    return builder;
  }

  @Override
  public void setBuilder(TreeNodeBuilder builder) {
    this.builder = builder;
    // A null builder clears the builder but leaves the current axis as it is.
    if (builder != null)
      setAxis(builder.getAxis());
  }

  protected NodeSorter<T> getNodeSorter() {
    // The dimension data set must be set before the first call, because it is dereferenced here.
    if (sorter == null)
      sorter = getDimensionDataSet().getNodeSorter(getTransformation());
    return sorter;
  }

  @Override
  public QueryAxis getAxis() {
    return axis;
  }

  @Override
  public void setAxis(QueryAxis axis) {
    this.axis = axis;
  }

}
