/*
 * Runs a MultiTransform by delegating to one transformer per child transformation, each created
 * through the factory in setTransformerFactory. At a node, the first non-measure transformer whose
 * willTransform accepts it does the work; if none accepts it, the sort-by-measure transformer
 * runs, when there is one. A data set or builder set here is pushed to the children, and children
 * linked to this object also read these values back from it.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeBuilder;
import com.brirenex.commons.query.SimpleAxisTransformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MultiTransformer extends BaseTransformer<MultiTransform>
    implements TransformerFactoryAware, Serializable
{
    private List<SimpleTransformer<?>> otherTransformers =
            new ArrayList<SimpleTransformer<?>>();

    /**
     * Holds one measure transformer only; if several children produce one, the last replaces the
     * earlier ones.
     */
    private SortByMeasureTransformer measureTransformer;

    @Override
    public boolean transform(TreeNode startNode) {
        // List order decides: the first transformer that accepts the node runs, and the rest are
        // skipped for that node.
        for (SimpleTransformer<?> xformer: otherTransformers)
            if (xformer.willTransform(startNode))
                return xformer.doTransform(startNode);
        if (measureTransformer != null)
            return measureTransformer.transform(startNode);
        return false;
    }

    @Override
    public void setDimensionDataSet(DimensionDataSet dimensionDataSet) {
        super.setDimensionDataSet(dimensionDataSet);
        for (SimpleTransformer<?> xformer: otherTransformers)
            xformer.setDimensionDataSet(dimensionDataSet);
        if (measureTransformer != null)
            measureTransformer.setDimensionDataSet(dimensionDataSet);
    }

    @Override
    public void setBuilder(TreeNodeBuilder builder) {
        super.setBuilder(builder);
        for (SimpleTransformer<?> xformer: otherTransformers)
            xformer.setBuilder(builder);
        if (measureTransformer != null)
            measureTransformer.setBuilder(builder);
    }

    @Override
    public void setTransformerFactory(AxisTransformerFactory factory) {
        // Needs the transformation already set; the factory sets it before calling this method.
        for (SimpleAxisTransformation xform: getTransformation().getTransformations()) {
            SimpleTransformer<?> xformer =
                    (SimpleTransformer<?>) factory.getTransformer(xform);
            if (xformer instanceof SortByMeasureTransformer)
                measureTransformer = (SortByMeasureTransformer) xformer;
            else
                otherTransformers.add(xformer);
            // The link makes the child read its data set, builder and axis from this transformer.
            xformer.setMultiTransformer(this); }
    }

    public List<SimpleTransformer<?>> getOtherTransformers() {
        return otherTransformers;
    }

}
