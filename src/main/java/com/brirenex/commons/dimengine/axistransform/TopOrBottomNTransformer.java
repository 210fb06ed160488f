/*
 * Trims a node's children to the top or bottom N by a measure. willTransform accepts nodes with
 * children: all of them when limitAllLevels is set, otherwise only those whose getChildLevels() is
 * at most 1. doTransform ranks the children and either folds the surplus into one Other member or
 * drops it and asks for recalculation. isTransformationAllowed refuses when any row dimension is
 * the measures dimension.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.ColumnBasedDimensionImpl;
import com.brirenex.commons.dimengine.Dimension;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.MeasuresDimension;
import com.brirenex.commons.dimengine.OtherDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.jasperserver.api.common.domain.ValidationErrors;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorImpl;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorsImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TopOrBottomNTransformer extends SimpleMeasureTransformer<TopOrBottomN> {

    @Override
    public boolean willTransform(TreeNode node) {
        if (!node.hasChildren()) {
            return false;
        }
        if (getTransformation().isLimitAllLevels()) {
            return true;
        } else {
            return node.getChildLevels() <= 1;
        }
    }

    @Override
    public boolean doTransform(TreeNode node) {
        // Builds a plain SortAxisByMeasure from the TopOrBottomN's path, direction and levels, so
        // the data set supplies its ordinary measure sorter.
        SortAxisByMeasure sam = new SortAxisByMeasure(
                getTransformation().getPath(),
                getTransformation().isAscending(),
                getTransformation().getLevels());
        Comparator<TreeNode> sorter = getDimensionDataSet().getNodeSorter(sam);
        // Sorts the node's own child list in place, so the ranking decides which children survive
        // below.
        Collections.sort(node.getChildren(), sorter);
        boolean recalcNodes = false;
        // The size check counts every child, including All and empty ones, so the loop may still
        // end without removing anything.
        if (node.getChildren().size() > getTransformation().getLimit()) {
            // Only children that are neither the All member nor empty count toward the limit; All
            // and empty children are always kept. For example, with limit 2 and sorted children
            // [a, b, c, d, All], a and b are ranked while c and d are removed.
            int nonAllKids = 0;
            // Iterates over a copy, so removals do not touch the node's child list until
            // setChildren runs.
            List<TreeNode> newChildren = new ArrayList<TreeNode>(node.getChildren());
            IntSet otherBits = getDimensionDataSet().getIntSetFactory().empty();
            List<DimensionMember> rankedMembers = new ArrayList<DimensionMember>();
            for (Iterator<TreeNode> ci = newChildren.iterator(); ci.hasNext(); ) {
                TreeNode c = ci.next(); // not iterating over node children, but over new children
                if (!c.getMember().isAll() && !c.getSet().isEmpty()) {
                    nonAllKids++;
                    if (nonAllKids > getTransformation().getLimit()) {
                        if (getTransformation().isCreateOtherBucket()) {
                            otherBits = otherBits.or(c.getSet());
                        } else {
                            // Dropped members change the totals, so the method returns true to ask
                            // the caller to recalculate.
                            recalcNodes = true;
                        }
                        ci.remove();
                    } else {
                        rankedMembers.add(c.getMember());
                    }
                }
            }
            // check again
            if (nonAllKids > getTransformation().getLimit()) {
                if (getTransformation().isCreateOtherBucket()) {
                    // The Other member belongs to the first child's dimension, which must be a
                    // ColumnBasedDimensionImpl or the cast fails.
                    ColumnBasedDimensionImpl dim = (ColumnBasedDimensionImpl) node.getChildren().get(0).getMember().getDimension();
                    DimensionMember m = new OtherDimensionMember(dim, rankedMembers, otherBits);
                    TreeNode otherNode = getBuilder().tryNode(node, m);
                    if (otherNode == null) {
                        throw new RuntimeException("unexpected null from tryNode()");
                    }
                    int ncount = newChildren.size();
                    TreeNode last = newChildren.get(ncount - 1);
                    // The Other node goes in before a trailing All child, otherwise at the end.
                    // For example, [a, b, All] with ncount 3 inserts at 2, giving [a, b, Other,
                    // All].
                    newChildren.add(last.getMember().isAll() ? ncount - 1 : ncount, otherNode);
                } else {
                    node.setChildrenFiltered();
                }
            }
            // Children are replaced even when nothing was removed, for instance when only All or
            // empty children pushed the size over the limit.
            node.setChildren(newChildren);
        }
        return recalcNodes;
    }

    @Override
    protected boolean isTransformationAllowed(TreeNode node) throws TransformationException {
        DimensionDataSet dimensionDataSet = getDimensionDataSet();
        // Allowed for an unroll data set or when the superclass allows it. Even then, a measures
        // dimension in the rows throws a TransformationException carrying a single validation
        // error instead of returning false.
        if (((dimensionDataSet instanceof DimensionDataSetImpl) && ((DimensionDataSetImpl) dimensionDataSet).isUseForUnrollDataSet())
                || super.isTransformationAllowed(node)) {
            for (Dimension dimension : getDimensionDataSet().getRowDimensions()) {
                if (dimension instanceof MeasuresDimension) {
                    ValidationErrors errors = new ValidationErrorsImpl(Collections.singletonList(new ValidationErrorImpl("query.transformation.topn.not.allowed.aggregations.in.rows", null, null)));
                    throw new TransformationException(errors);
                }
            }
            return true;
        }
        return false;
    }
}
