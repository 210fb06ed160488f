/*
 * Applies a SortAxisByMeasure to every node that has children by attaching the data set's sorter
 * for it. The sorter is attached only when it reports itself valid, and doTransform always returns
 * false.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.TreeNode;

/**
 * {@link AxisTransformer} that performs sorting operations by a Measure.
*/
public class SortByMeasureTransformer extends SimpleMeasureTransformer<SortAxisByMeasure> {

	@Override
	public boolean willTransform(TreeNode node) {
		return !node.getChildren().isEmpty();
	}
	
	@Override public boolean doTransform(TreeNode node) {
        NodeSorter<SortAxisByMeasure> sorter = getDimensionDataSet().getNodeSorter(getTransformation());

        if (sorter.isValid()) {
            node.setSorter(sorter);
            return false;
        }

        return false;
	}
}
