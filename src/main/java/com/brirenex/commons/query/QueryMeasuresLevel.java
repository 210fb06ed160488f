/*
 * Query level that also exposes a settable list of measure fields.
 */
package com.brirenex.commons.query;

import com.brirenex.commons.formula.Field;

import java.util.List;

public interface QueryMeasuresLevel extends QueryLevel
{
    List<Field> getMeasures();
    void setMeasures(List<Field> measures);
}
