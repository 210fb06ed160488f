package com.brirenex.commons.datarator.queryxml;

/**
 * One sort order of a datarator query: the field to sort on and its direction.
 */
public class SortField {

    private String fieldName;
    private boolean ascending = true;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }
}
