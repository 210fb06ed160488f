/*
 * Contract for categorizers that can tell aggregated values from plain ones and that carry a key
 * for the non-aggregated field. POSTFIX marks categorizer names of this kind and is stripped by
 * CategorizerByTypeEnum.find.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;

public interface DataDiscriminator {
	
	public static final String POSTFIX = "_with_discriminator";

	boolean isAggregatedField(Object value, DataColumn col, ColumnDataSetImpl dataSet);

	void setDiscriminatorKeyForNonAggregatedField(String nonAggregatedFieldKey);

	String getDiscriminatorKeyForNonAggregatedField();
}
