/*
 * Month categorizer that also answers whether a value is an aggregated field, using a configurable
 * discriminator key. It delegates the check to a shared static helper.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;

/**
 * Categorizes a date expression by month
 */
public class MonthCategorizerWithDiscriminator
    extends MonthCategorizer implements DataDiscriminator {

	/**
	 * Null until set; whatever value it holds is passed unchanged to the aggregated-field check.
	 */
	private String discriminatorKeyForNonAggregatedField = null;

	public void setDiscriminatorKeyForNonAggregatedField(
			String discriminatorKeyForNonAggregatedField) {
		this.discriminatorKeyForNonAggregatedField = discriminatorKeyForNonAggregatedField;
	}

	public String getDiscriminatorKeyForNonAggregatedField() {
		return discriminatorKeyForNonAggregatedField;
	}

	/**
	 * Evaluated with the key current at call time, so changing the key changes later answers.
	 */
	public boolean isAggregatedField(Object value, DataColumn col, ColumnDataSetImpl dataSet) {
		return DefaultCategorizerWithDiscriminator.isAggregatedFieldValue(value, col, dataSet, getDiscriminatorKeyForNonAggregatedField());
	}
}
