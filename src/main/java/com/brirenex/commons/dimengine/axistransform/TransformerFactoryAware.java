package com.brirenex.commons.dimengine.axistransform;

/**
 * Implementations of this interface will receive the instance of {@link AxisTransformerFactory}
 * that created them.
 * <p>This factory will get set by the setTransformerFactory method after instantiation so it is not
 * available within the default constructor.</p>
 */
public interface TransformerFactoryAware {
    /**
     * The factory arrives only through this call after construction, so constructors can't use it.
     */
    void setTransformerFactory(AxisTransformerFactory factory);
}
