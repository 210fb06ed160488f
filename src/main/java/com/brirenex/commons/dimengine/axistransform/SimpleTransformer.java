/*
 * Base for transformers that act on one node at a time, split into a willTransform check and a
 * doTransform action. When a transformer is linked to a MultiTransformer, its data set, builder
 * and axis come from that parent rather than from its own fields.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeBuilder;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;

import java.io.Serializable;

public abstract class SimpleTransformer<T extends AxisTransformation>
  extends BaseTransformer<T>
  implements Serializable {

    /**
     * Null when the transformer is used on its own; set by MultiTransformer.setTransformerFactory.
     */
    private MultiTransformer multiTransformer;
	
    /** simple transformers only transform the given node, they never
     * recurse */
    @Override
    public boolean transform(TreeNode startNode) {
        // doTransform runs only when willTransform accepts the node; MultiTransformer calls these
        // two methods directly and bypasses this method.
        if (willTransform(startNode)) return doTransform(startNode);
        else return false;
    }

    public abstract boolean willTransform(TreeNode node);
    public abstract boolean doTransform(TreeNode node);

    public void setMultiTransformer(MultiTransformer multiTransformer) {
        this.multiTransformer = multiTransformer;
    }

    @Override
    public DimensionDataSet getDimensionDataSet() {
        // While linked, the parent's value is used and any value set on this instance is ignored;
        // the same holds for the builder and the axis below.
        if (multiTransformer != null)
            return multiTransformer.getDimensionDataSet();
        else
            return super.getDimensionDataSet();
    }

    @Override
    public TreeNodeBuilder getBuilder() {
        if (multiTransformer != null)
            return multiTransformer.getBuilder();
        else
            return super.getBuilder();
    }

    @Override
    public QueryAxis getAxis() {
        if (multiTransformer != null)
            return multiTransformer.getAxis();
        else
            return super.getAxis();
    }

}
