/*
 * Holds the transformation and the dimension data set that node sorters share, and leaves the node
 * comparison itself to subclasses; isValid reports true unless a subclass overrides it.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.query.AxisTransformation;

import java.io.Serializable;

@SuppressWarnings("rawtypes")
public abstract class BaseNodeSorter<T extends AxisTransformation> implements
        NodeSorter<T>, Serializable {

    private T xform;
    private DimensionDataSet dimensionDataSet;

    /**
     * Assigns both values through the setters, so a subclass override of either setter runs during
     * construction, before the subclass's own fields are initialized.
     */
    public BaseNodeSorter(T xform, DimensionDataSet dds) {
        setTransformation(xform);
        setDimensionDataSet(dds);
    }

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
    public boolean isValid() {
        return true;
    }

}
