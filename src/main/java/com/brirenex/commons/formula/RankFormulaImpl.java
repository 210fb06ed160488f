/*
 * Ranks a whole column rather than single rows: evaluate finds the column named by the first
 * argument in the working data set and wraps it, together with the data set's collator, in a
 * RankingColumn, so calculate is never reached. Results are typed Integer.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.RankingColumn;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;

public class RankFormulaImpl extends FormulaAdaptor {


    @Override
    public DataColumn evaluate(WorkingDataSet ds) throws DataSetException {
        // The argument must be a Field; anything else fails this cast.
        Field firstArg = (Field) getArguments().get(0);
        DataColumn col = ds.getColumn(firstArg.getName());
        return new RankingColumn(col, ds.getCollator());
    }


    // ranking is done column-wide in evaluate(), not per row
    @Override
    public Object calculate(Object[] elements) {
        throw new UnsupportedOperationException("should not be called");
    }


    @Override
    public String getCategorizerType() {
        return "Numeric";
    }

    @Override
    public String getType() {
        return "java.lang.Integer";
    }

    @Override
    protected int getSupportedMask() {
        return BIT_ONE;
    }

    @Override
    public String getOperatorName() {
        return "rank";
    }
}
