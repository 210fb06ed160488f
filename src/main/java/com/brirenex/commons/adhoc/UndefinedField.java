/*
 * Builds a string-typed dimension field whose plain and aggregate expressions are both the literal
 * '#Error!', aggregated with the Custom function.
 */
package com.brirenex.commons.adhoc;

import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.formula.Field;

public class UndefinedField extends AdhocField {
    public static final String TYPE = "java.lang.String";
    public static final String EXPRESSION = "'#Error!'";
    public UndefinedField(String name) {
        super(name, TYPE);

        setKind(Field.Kind.DIMENSION);
        setExpression(EXPRESSION);
        setAggregateType(TYPE);
        setAggregateExpression(EXPRESSION);
        setAggregateFunction(AggregateCreator.Function.Custom.name());
    }

    /**
     * Visibility is applied after the one-argument constructor has finished its setup.
     */
    public UndefinedField(String name, boolean visible) {
        this(name);
        setVisible(visible);
    }
}
