/*
 * A range dimension member that keeps its parent's value and bounds but can pass its label through
 * an optional formatter.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dimengine.formatting.Formatter;

public class MultiRangeDimensionMember extends RangeDimensionMember {

    public MultiRangeDimensionMember(ColumnBasedDimensionImpl dim, Object start, Object end) {
        super(dim, start, end);
    }

    @Override
    public Object getValue() {
        return super.getValue();
    }

    @Override
    public String getLabel(Formatter formatter) {
        // With no formatter, the raw label is used unchanged.
        String text = formatter != null ? formatter.format(label, null) : label;
        // A null label is returned as an empty string.
        return text == null ? "" : text;
    }

}
