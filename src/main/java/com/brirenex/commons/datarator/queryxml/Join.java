/*
 * Represents one join in the query XML: a nested query whose data set is joined to its parent's
 * data set from fromColumn to toColumn. It reuses DataratorQuery.getDataSet by overriding the
 * getters for the base dataset, parameter map and spring properties so that they delegate to the
 * parent, which EasyXML sets through the ParentProperty accessor; values set directly on a Join
 * for these three are ignored.
 */
package com.brirenex.commons.datarator.queryxml;

import com.brirenex.commons.xml.EasyXML;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;

public class Join extends DataratorQuery {

    private String fromColumn;
    private String toColumn;
    /**
     * With no parent, the delegating getters return null, so the base dataset's fields cannot be
     * read.
     */
    private DataratorQuery parent;

    public String getFromColumn() {
        return fromColumn;
    }

    public void setFromColumn(String fromColumn) {
        this.fromColumn = fromColumn;
    }

    public String getToColumn() {
        return toColumn;
    }

    @EasyXML.ParentProperty
    public DataratorQuery getParent() {
        return parent;
    }

    public void setParent(DataratorQuery parent) {
        this.parent = parent;
    }

    public void setToColumn(String toColumn) {
        this.toColumn = toColumn;
    }

    //piggyback on DataratorQuery getDataSet() implementation
    @Override
    public JRDataset getBaseDataset() {
        return (parent == null) ? null : parent.getBaseDataset();
    }

    //piggyback on DataratorQuery getDataSet() implementation
    @Override
    public Map getParameterMap() {
        return (parent == null) ? null : parent.getParameterMap();
    }

    //piggyback on DataratorQuery getDataSet() implementation
    @Override
    public Map getSpringProperties() {
        return (parent == null) ? null : parent.getSpringProperties();
    }
}
