/*
 * Day categorizer that also acts as a DataDiscriminator: isAggregatedField applies
 * DefaultCategorizerWithDiscriminator's rule with the key set here, so a null day value counts as
 * aggregated unless one of its rows carries that key.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;

public class DayCategorizerWithDiscriminator extends DayCategorizer implements DataDiscriminator
{
	private String discriminatorKeyForNonAggregatedField = null;

	public void setDiscriminatorKeyForNonAggregatedField(String key)
	{
		this.discriminatorKeyForNonAggregatedField = key;
	}

	public String getDiscriminatorKeyForNonAggregatedField()
	{
		return this.discriminatorKeyForNonAggregatedField;
	}

	public boolean isAggregatedField(Object value, DataColumn col, ColumnDataSetImpl dataSet)
	{
		return DefaultCategorizerWithDiscriminator.isAggregatedFieldValue(value, col, dataSet, this.getDiscriminatorKeyForNonAggregatedField());
	}
}
