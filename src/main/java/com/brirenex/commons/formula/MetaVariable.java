/*
 * Variable that wraps a meta element, takes the element's name and may chain to a parent
 * MetaVariable; it resolves no properties, so any property access below it yields null.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.dataset.MetaElement;
import com.brirenex.commons.dataset.expr.Variable;

public class MetaVariable extends Variable {

    private MetaElement meta;

    public MetaVariable(MetaElement meta, MetaVariable parent) {
        super(meta.getName());
        this.setParent(parent);
        this.meta = meta;
    }

    public MetaVariable(MetaElement meta) {
        this(meta, null);
    }

    public MetaElement getElement(){
        return meta;
    }

    @Override
    public Variable getProperty(String name){
        // properties of meta elements are not resolved
        return null;
    }
}
