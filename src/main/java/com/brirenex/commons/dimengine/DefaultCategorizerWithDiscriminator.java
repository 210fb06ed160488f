/*
 * Adds a discriminator-based rule to DefaultCategorizer's member filtering. A null column value is
 * treated as aggregated, and so left out of the members, unless one of its rows carries the
 * configured key in the dataset's discriminator column. Categorizer names can also have their
 * discriminator suffix stripped.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.dataset.ColumnDataSet;
import com.brirenex.commons.intset.IntSet;

public class DefaultCategorizerWithDiscriminator extends DefaultCategorizer implements DataDiscriminator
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
		return isAggregatedFieldValue(value, col, dataSet, this.getDiscriminatorKeyForNonAggregatedField());
	}

	protected static boolean isAggregatedFieldValue(Object value, DataColumn col, ColumnDataSetImpl dataSet, String discriminatorKeyForAggregatedField)
	{
		DataColumn discriminatorCol = null;
		// Any exception while finding the discriminator column is treated as having no column, and
		// then no value counts as aggregated.
		try {
			discriminatorCol = dataSet.getColumn(dataSet.getDiscriminatorColumnName());
		} catch (Exception ex) {
			// no discriminator column available
		}

		if (discriminatorCol != null && value == null)
		{
				// 
				// A null value counts as aggregated unless one of its rows has the
				// given discriminator key in the discriminator column
				//
				IntSet bs = col.getRowSet(value);
				// Scans only the rows whose value is null; with a null key no row can match, so a
				// null value is always aggregated when the column exists.
				for (int i=bs.nextSetBit(0); i>=0; i=bs.nextSetBit(i+1)) 
				{
					Object disValue = discriminatorCol.get(i);
					if (disValue != null && disValue.equals(discriminatorKeyForAggregatedField))
					{
						return false;
					}
				}
				return true;
		}
		return false;
	}
	
	protected DimensionMember prepareMember(DimensionMember member, ColumnDataSet dataSet)
	{
		DimensionMember dimensionMember = super.prepareMember(member, dataSet);
		member.getValue();
		return dimensionMember;
	}

	public static String sanitizeCategorizerWithDiscriminatorName(String catName)
	{
		// For example day_with_discriminator becomes day; null and other names pass through
		// unchanged.
		if (catName != null && catName.endsWith("_with_discriminator"))
		{
			catName = catName.substring(0, catName.length() - "_with_discriminator".length());
		}
		return catName;
	}
}
