/*
 * Adds a configurable discriminator key to year-month bucketing and passes it, together with the
 * value, column and data set, to DefaultCategorizerWithDiscriminator.isAggregatedFieldValue. The
 * key stays null until the setter is called.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnDataSetImpl;
import com.brirenex.commons.datarator.DataColumn;

public class YearMonthCategorizerWithDiscriminator extends YearMonthCategorizer
    implements DataDiscriminator {
    
    private String discriminatorKeyForNonAggregatedField = null;         

    public void setDiscriminatorKeyForNonAggregatedField(String discriminatorKey) {
        this.discriminatorKeyForNonAggregatedField = discriminatorKey;
    }
    
    public String getDiscriminatorKeyForNonAggregatedField() {
        return this.discriminatorKeyForNonAggregatedField;
    }
    
    public boolean isAggregatedField(Object value, DataColumn col, ColumnDataSetImpl dataSet) {
        return DefaultCategorizerWithDiscriminator.isAggregatedFieldValue(value, col, dataSet, getDiscriminatorKeyForNonAggregatedField());
    } 
    
}
