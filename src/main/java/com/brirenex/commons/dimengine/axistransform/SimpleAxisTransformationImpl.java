/*
 * Stores the axis for a single transformation, reports no field names by default, and takes its
 * name from the axis.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.query.QueryAxis;
import com.brirenex.commons.query.SimpleAxisTransformation;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public abstract class SimpleAxisTransformationImpl
        implements SimpleAxisTransformation, Serializable {

    private QueryAxis axis;

    @Override
    public void setAxis(QueryAxis axis) {
        this.axis = axis;
    }

    @Override
    @EasyXML.MapToNone
    public QueryAxis getAxis() {
        return axis;
    }

    @Override
    public Set<String> getFieldNamesUsed() { return Collections.emptySet(); }

    @Override
    public String getName() {
        // Requires the axis to be set; the name is the constant name of the axis-name enum.
        return axis.getAxisName().name();
    }
}
