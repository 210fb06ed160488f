/*
 * Produces a generated column over a working data set from an expression and a value class, using
 * an expression evaluator supplied through its setter; clone copies the generator.
 */
package com.brirenex.commons.dataset;

import com.brirenex.commons.column_gen.BaseGeneratedColumn;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;

public interface ColumnGenerator {
    public void setExpressionEvaluator(ExpressionEvaluator evaluator);

    public BaseGeneratedColumn getColumn(
            WorkingDataSet dataSource,
            Expression expression,
            Class<? extends Object> valueClass);

    /**
     * Create a copy of current generator.
     */
    public Object clone();
}
