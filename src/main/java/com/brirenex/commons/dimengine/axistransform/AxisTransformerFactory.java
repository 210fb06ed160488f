package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.query.AxisTransformation;

import java.util.List;

/**
 * Gives a new transformer per call; the transformer list holds transformer classes, not
 * transformation classes.
 */
public interface AxisTransformerFactory {
    /** get an axis transformer for the given transformation*/
    public <T extends AxisTransformation> AxisTransformer<T> getTransformer(T xform);

    /** 
     * Set a list of transformer classes to map. These are NOT the transformations
     * themselves but the transformers associated with the transformations.
     */
    public void setTransformerList(List<Class<?>> transformerList);

    /**
     * Get the list of transformer classes to map 
     */
    public List<Class<?>> getTransformerList();
}
