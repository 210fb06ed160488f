/*
 * Serves a data set with no source. Its iterator yields a single row and reads each column from
 * that field's expression, which must be a literal. A field of any other kind fails when its value
 * is read, not on next().
 */
package com.brirenex.commons.semantic.dsimpl.memory;

import com.brirenex.commons.datarator.AbstractDataSetIterator;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;

/**
 * A data set without a source, holding only constant fields: it has one row whose values are the
 * fields' literal values.
 */
public class NullDataSet extends AbstractSemanticLayerDataSet {

    public static final String DATA_SET_TYPE = "null";

    @Override
    public String getDataSetType() {
        return DATA_SET_TYPE;
    }

    @Override
    public DataSetIterator getIterator() {
        return new AbstractDataSetIterator() {
            // Starts before the first row. The first next() moves it to 0 and returns true; each
            // later call moves past it and returns false.
            private int row = -1;

            protected DataSet getDataSet() {
                return NullDataSet.this;
            }

            public boolean next() {
                row++;
                return row == 0;
            }

            public Object getObject(int index) throws DataSetException {
                ColumnInfo c = getColumnInfo(index);
                // A column that is not a semantic layer field gets a null expression here, so it
                // fails the literal check below.
                Expression e = c instanceof SemanticLayerField ? ((SemanticLayerField) c).getFieldExpression() : null;
                if (!(e instanceof Literal)) {
                    throw new DataSetException("field " + c.getName() + " is not a literal constant");
                }
                return e.getValue();
            }

            public Object getObject(String name) throws DataSetException {
                return getObject(getColumnIndex(name));
            }
        };
    }
}
