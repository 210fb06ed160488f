/*
 * Creates a new AxisTransformer for a given transformation by mapping each transformation class to
 * the transformer class that names it as its first type argument. The map is built only once, on
 * the first getTransformer call, from the configured transformer list, so setTransformerList must
 * be called before that call; changes to the list afterwards are not read again. Each call returns
 * a new transformer instance that already holds the transformation, and a factory-aware
 * transformer also receives this factory.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.query.AxisTransformation;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Factory implementation for mapping AxisTransformers to a
 * AxisTransformation instance.</p>
 */
public class AxisTransformerFactoryImpl implements
        AxisTransformerFactory, Serializable {

    private List<Class<?>> transformerList;
    /**
     * Maps a transformation class to its transformer class; stays null until the first lookup
     * fills it.
     */
    private Map<Class<?>, Class<?>> transformerMap;

    @Override
    public List<Class<?>> getTransformerList() {
        return transformerList;
    }

    @Override
    public void setTransformerList(List<Class<?>> transformerList) {
        this.transformerList = transformerList;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public <T extends AxisTransformation> AxisTransformer<T> getTransformer(T xform) {
        synchronized(this) {
            // Builds the map lazily inside the lock, so concurrent first calls fill it only once.
            if (transformerMap == null) {
                transformerMap = new HashMap<Class<?>, Class<?>>();
                for (Class<?> xformerClass: transformerList) {
                    ParameterizedType paramType = null;
                    // Only interfaces that the class declares directly are scanned; if more than
                    // one is parameterized, the last one found is used.
                    for (Type t: xformerClass.getGenericInterfaces())
                        if (t instanceof ParameterizedType)
                            paramType = (ParameterizedType) t;
                    // if this class doesn't implement a parameterized interface,
                    // then it must be extending a class that is parameterized
                    if (paramType == null) {
                        // Falls back to the direct superclass only, e.g. class FooTransformer
                        // extends SimpleTransformer<Foo> yields the parameterized type
                        // SimpleTransformer<Foo>.
                        Type t = xformerClass.getGenericSuperclass();
                        if (t instanceof ParameterizedType)
                            paramType = (ParameterizedType) t;
                    }
                    if (paramType == null)
                        throw new RuntimeException("no parameterized type found for class " +
                                xformerClass.getName());
                    // The first type argument is taken as the transformation class, so the example
                    // above maps Foo to FooTransformer; a later list entry for the same
                    // transformation overwrites an earlier one.
                    Class<?> transformerFor = (Class<?>) paramType.getActualTypeArguments()[0];
                    transformerMap.put(transformerFor, xformerClass); }}}

        // Looks up the exact runtime class, so a subclass of a mapped transformation finds no
        // entry unless it is mapped itself.
        Class<?> xformerClass = transformerMap.get(xform.getClass());

        if (xformerClass == null)
            throw new RuntimeException("no transformer found for class " +
                    xform.getClass().getName());

        try {
            // Needs an accessible no-argument constructor; any failure here is wrapped in a
            // RuntimeException that names the transformation class.
            AxisTransformer<T> xformer =
                    (AxisTransformer<T>) xformerClass.newInstance();
            xformer.setTransformation(xform);
            // The transformation is set before the factory because a composite transformer reads
            // its transformation to build its child transformers through this same factory.
            if (xformer instanceof TransformerFactoryAware)
                ((TransformerFactoryAware) xformer).setTransformerFactory(this);
            return xformer; }
        catch (Exception e) {
            throw new RuntimeException("exception creating transformer for class " +
                    xform.getClass().getName(), e); }
    }
}
