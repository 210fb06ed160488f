package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.query.AxisName;
import com.brirenex.jasperserver.api.common.domain.ValidationErrors;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorImpl;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorsImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public abstract class SimpleMeasureTransformer<T extends SortAxisByMeasure> extends SimpleTransformer<T> {

    @Override
    public boolean transform(TreeNode startNode) {
        // The node is skipped unless the transformation path resolves on the columns axis.
        if(isTransformationAllowed(startNode)) {
            return super.transform(startNode);
        }
        return false;
    }

    /**
     * This method checks if transformation is applicable to the passed TreeNode, i.e.
     * whether the path defined is not in the COLUMNS axis or whether it includes all of the
     * calculated columns otherwise.
     * I.e. an exception is thrown if the transformation path references just a few calculated members.
     */
    protected boolean isTransformationAllowed(TreeNode startNode) throws TransformationException {
        ValidationErrors errors = new ValidationErrorsImpl();
        // Searched in this node's tree when the transformation is on COLUMNS, otherwise in the
        // data set's columns axis.
        TreeNode columnPathNode = getNodeByPath(startNode, AxisName.COLUMNS);
        if(columnPathNode != null) {
            List<TreeNode> children = columnPathNode.getChildren();
            // Two or more children raise a TransformationException instead of a false result; zero
            // or one child passes.
            if(!CollectionUtils.isEmpty(children) && children.size() > 1) {
                List<String> childrenPaths = new ArrayList<String>();
                for(TreeNode child : children) {
                    childrenPaths.add(child.getPath().toString());
                }
                errors.add(new ValidationErrorImpl("transformation.path.not.include.all.members", new Object[] {columnPathNode, childrenPaths}, null));
            }
            if(errors.isError()) {
                throw new TransformationException(errors);
            }
            return true;
        }
        // if the corresponding path node is not found in the tree,
        // then we do not want to perform transformation
        return false;
    }

    private TreeNode getNodeByPath(TreeNode node, AxisName axisName) {
        // The transformation must have both an axis and a path.
        AxisName axisToTransform = getTransformation().getAxis().getAxisName();
        TreePath path = getTransformation().getPath();
        if(axisToTransform.equals(axisName)) {
            return node.getRoot().getChildByPath(path);
        } else {
            return getDimensionDataSet().getNodeByPath(axisName, path);
        }
    }
}
