/*
 * Minute-by-day bucketing plus a settable discriminator key. Per value, it decides whether a field
 * is aggregated by passing the value, column, data set and key to
 * DefaultCategorizerWithDiscriminator.isAggregatedFieldValue.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;

public class MinuteByDayCategorizerWithDiscriminator extends MinuteByDayCategorizer implements DataDiscriminator {
	/**
	 * Stays null until the setter is called, and is passed on as is.
	 */
	private String discriminatorKeyForNonAggregatedField = null;

	public void setDiscriminatorKeyForNonAggregatedField(String key) {
		discriminatorKeyForNonAggregatedField = key;
	}

	public String getDiscriminatorKeyForNonAggregatedField() {
		return discriminatorKeyForNonAggregatedField;
	}

	public boolean isAggregatedField(Object value, DataColumn col, ColumnDataSetImpl dataSet) {
		return DefaultCategorizerWithDiscriminator.isAggregatedFieldValue(value, col, dataSet, getDiscriminatorKeyForNonAggregatedField());
	}
}
