/*
 * Axis transformation that reports the query levels it produces.
 */
package com.brirenex.commons.query;

import java.util.List;

public interface SimpleAxisTransformation extends AxisTransformation
{
    List<? extends QueryLevel> getTransformedLevels();
}
