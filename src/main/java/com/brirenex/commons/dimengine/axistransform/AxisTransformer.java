package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeBuilder;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;

/**
 * An AxisTransformer is a stateful transformer which implements the logic of an
 * engine transform. It is tied to a particular instance of a transformation,
 * isolating the transformation from the mechanics of a transform, which can be
 * complex and may depend on stateful information. Transformations themselves
 * are stateless (other than their initialization) so transformers must be used
 * when logic is to be implemented.
 */
public interface AxisTransformer<T extends AxisTransformation> {
    /**
     * The transformation this transformer is tied to; AxisTransformerFactoryImpl sets it right
     * after creating the transformer.
     */
    public T getTransformation();

    public void setTransformation(T xform);

    /** transform the given node.  Returns true if a transformation was made */
    public boolean transform(TreeNode startNode);

    /**
     * BaseTransformer transforms the start node, then each descendant, parent before children.
     */
    public boolean transformRecursively(TreeNode startNode);

    /** get the associated dimension data set, if there is one */
    public DimensionDataSet getDimensionDataSet();

    /**
     * In BaseTransformer a sorter cached earlier is kept when the data set changes.
     */
    public void setDimensionDataSet(DimensionDataSet ds);

    /** Get the axis associated with this transformer */
    public QueryAxis getAxis();

    /** @internal */
    public void setAxis(QueryAxis axis);

    /** Get the builder associated with this transformer, if there is one. */
    public TreeNodeBuilder getBuilder();

    /** Set the builder associated wth this transformer. Will set the
     * axis to the builder's axis. */
    public void setBuilder(TreeNodeBuilder builder);
}
