/*
 * Dimension member that stands for several column values at once, its rows being the union of the
 * rows of those values. Either a ready row set is supplied or one is built value by value, and the
 * member is typed MULTI_VALUE.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.intset.IntSet;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Collection of multiple values that are then aggregated together as a single member.
 */
public class MultiValueDimensionMember extends ColumnBasedDimensionMemberImpl {

    private Collection<Object> values;

    /**
     * Defaults to every unique value of the dimension's column.
     */
    public MultiValueDimensionMember(ColumnBasedDimensionImpl dim) {
        this(dim,dim.getData().unique());
    }

    public MultiValueDimensionMember(ColumnBasedDimensionImpl dim, Collection<Object> values) {
        this(dim,values,null);
    }

    public MultiValueDimensionMember(ColumnBasedDimensionImpl dim, Collection<Object> values, IntSet set) {
        super(dim);
        this.values = values;
        // A supplied set is used as is and the values are then not used to compute rows.
        if(set == null) {
            for(Object value : values) {
                this.addValueBits(value);
            }
        } else {
            this.setRowSet(set);
        }
        setType(DimensionMember.DimensionMemberType.MULTI_VALUE);
    }

    /**
     * A value with no row set in the column is skipped; the first found set becomes the member's
     * rows, and each later one is ORed in.
     */
    public void addValueBits(Object value) {
        IntSet setForValue = this.getColumnBasedDimension().getData().getRowSet(value);
        if(setForValue != null) {
            if(this.getRowSet() == null) {
                this.setRowSet(setForValue);
            } else {
                this.setRowSet(this.getRowSet().or(setForValue));
            }
        }
    }

    public Collection<Object> getValues() {
        return values;
    }

    /**
     * Builds a new list on each call, wrapping every value in PrintValue for display.
     */
    public Collection<Object> getPrintValues() {
        ArrayList<Object> printValues = new ArrayList<Object>();
        for(Object obj : values) {
            printValues.add(new PrintValue(obj));
        }
        return printValues;
    }

    @Override
    public String getName() {
        // The name is the text form of the wrapped values list.
        return getPrintValues().toString();
    }
}
