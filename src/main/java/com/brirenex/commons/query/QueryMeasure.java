/*
 * Names a measure and gives its detail and aggregate fields.
 */
package com.brirenex.commons.query;

import com.brirenex.commons.formula.Field;

public interface QueryMeasure {

	public String getName();

	public Field getDetailField();

	public Field getAggregateField();
	
}
