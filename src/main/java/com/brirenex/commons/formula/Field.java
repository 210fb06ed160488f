/*
 * Describes a table field: its display text, its expression as text and as a parsed Expression,
 * its type name, whether it is calculated, and its Kind.
 */
package com.brirenex.commons.formula;

import com.brirenex.commons.dataset.TableElement;
import com.brirenex.commons.dataset.expr.Expression;

public interface Field extends TableElement {
    @Override
    String getDisplay();

    String getExpression();

    String getType();

    Expression getExpressionObject();

    boolean isCalculated();

    Kind getKind();

    public enum Kind{
        DIMENSION, MEASURE, LEVEL, MEMBER, ANY
    }
}
