package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.AxisTransformation;

import java.util.Comparator;

/**
 * A node sorter is a comparator which sorts nodes, but which is also tied to
 * a particular axis transformation.
 */
@SuppressWarnings("rawtypes")
public interface NodeSorter<T extends AxisTransformation> extends Comparator<TreeNode> {
    /**
     * The transformation whose ordering this sorter applies.
     */
    public T getTransformation();
    public void setTransformation(T xform);
    public DimensionDataSet getDimensionDataSet();
    public void setDimensionDataSet(DimensionDataSet dimensionDataSet);
    /**
     * BaseNodeSorter returns true unless a subclass overrides it.
     */
    public boolean isValid();
}
