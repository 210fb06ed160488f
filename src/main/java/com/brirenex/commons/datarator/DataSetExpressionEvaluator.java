package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;

/**
 * Expression evaluator bound to a data set: a name that is one of the data set's columns resolves
 * to a {@link DataSetColumnVariable} for that column, registered on first use.
 */
public class DataSetExpressionEvaluator extends ExpressionEvaluator {

    private GenericDataSet dataSet;

    public GenericDataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(GenericDataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Variables already known (here or in a base) are returned as they are; an unknown name that
     * is a column of the data set gets a new column variable.
     */
    @Override
    public Variable getVariable(String name) {
        if (getExistingVariable(name) == null && dataSet != null && dataSet.getColumnInfo(name) != null) {
            setVariable(createVariable(name));
        }
        return super.getVariable(name);
    }

    protected Variable createVariable(String name) {
        return new DataSetColumnVariable(dataSet, name);
    }
}
