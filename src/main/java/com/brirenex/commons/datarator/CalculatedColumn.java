/*
 * Contract for a computed column: it names its type, turns into an expression for an evaluator,
 * and evaluates against a working dataset into a column.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;

public interface CalculatedColumn {

	
	public String getType();
	
	public Expression toExpression(ExpressionEvaluator evaluator);
	
	public DataColumn evaluate(WorkingDataSet source)  throws DataSetException;
}
