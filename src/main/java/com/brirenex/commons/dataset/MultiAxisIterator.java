package com.brirenex.commons.dataset;

import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.AxisName;

import java.util.Map;

/**
 * The MultiAxisIterator is an interface for accessing a data set by axes.
 */
public interface MultiAxisIterator {

    /**
     * Gets the tree node roots for each axis.
     * @return a map of (axis name, tree node) pairs
     */
    public Map<AxisName, TreeNode> getAxisRootNodes();

    /**
     * Takes tree nodes as coordinates from the axes and returns the measure where they meet.
     */
    public Object getMeasure(TreeNode... coords);
}
