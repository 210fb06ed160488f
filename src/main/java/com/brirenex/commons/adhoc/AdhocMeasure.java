/*
 * A field whose kind is set to MEASURE on construction; the three-argument constructor also sets
 * its visibility.
 */
package com.brirenex.commons.adhoc;

import com.brirenex.commons.formula.Field;

public class AdhocMeasure extends AdhocField {
    public AdhocMeasure(String name, String type) {
        super(name, type);
        this.setKind(Field.Kind.MEASURE);
    }

    public AdhocMeasure(String name, String type, boolean visible) {
        this(name, type);
        this.setVisible(visible);
    }
}
