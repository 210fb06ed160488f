/*
 * Adds to the default time categorization a stored key that marks non-aggregated data;
 * isAggregatedField hands that key, together with the value, column and data set, to the static
 * check in DefaultCategorizerWithDiscriminator, so the key in effect is whatever was last set, or
 * null.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;

/******************************************************************************
 * The Class TimeCategorizerWithDiscriminator.
 *
 */
public class TimeCategorizerWithDiscriminator extends TimeCategorizer implements DataDiscriminator {

	/** The discriminator value for non aggregated range. */
	private String discriminatorKeyForNonAggregatedField = null;

	/* (non-Javadoc)
	 * @see com.brirenex.commons.dimengine.DataDiscriminator#setDiscriminatorKeyForNonAggregatedField(java.lang.String)
	 */
	@Override
	public void setDiscriminatorKeyForNonAggregatedField(String key) {
		// Replaces any earlier key; the field stays null until this is first called.
		this.discriminatorKeyForNonAggregatedField = key;
	}

	/**
	 * @return discriminator Key for the non-aggregated field
	 */
	@Override
	public String getDiscriminatorKeyForNonAggregatedField() {
		// Returns null when no key has been set.
		return discriminatorKeyForNonAggregatedField;
	}

	/* (non-Javadoc)
	 * @see com.brirenex.commons.dimengine.DataDiscriminator#isAggregatedField(java.lang.Object, com.brirenex.commons.datarator.DataColumn, com.brirenex.commons.datarator.ColumnDataSetImpl)
	 */
	@Override
	public boolean isAggregatedField(Object value, DataColumn col, ColumnDataSetImpl dataSet) {
		// The key is read through the getter, not the field, so a subclass that overrides the
		// getter changes the key used here.
		return DefaultCategorizerWithDiscriminator.isAggregatedFieldValue(value, col, dataSet, getDiscriminatorKeyForNonAggregatedField());
	}

}
