package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;

/**
 * Quarter categorizer that also acts as a data discriminator. It stores a discriminator key and
 * hands it, with the column value, column and filtered data set, to a shared static check that
 * decides whether a value is aggregated.
 */
public class QuarterCategorizerWithDiscriminator extends QuarterCategorizer implements DataDiscriminator {

    private String discriminatorKeyForNonAggregatedField = null;

    @Override
    public void setDiscriminatorKeyForNonAggregatedField(String discriminatorKey) {
        discriminatorKeyForNonAggregatedField = discriminatorKey;
    }

    @Override
    public String getDiscriminatorKeyForNonAggregatedField() {
        return discriminatorKeyForNonAggregatedField;
    }

    @Override
    public boolean isAggregatedField(Object columnValue, DataColumn column, ColumnDataSetImpl dsFiltered) {
        // The key stays null until the setter is called and is passed to the check as it is.
        return DefaultCategorizerWithDiscriminator.isAggregatedFieldValue(columnValue, column, dsFiltered, getDiscriminatorKeyForNonAggregatedField());
    }
}
