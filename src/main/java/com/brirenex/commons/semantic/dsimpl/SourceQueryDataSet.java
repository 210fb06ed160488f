package com.brirenex.commons.semantic.dsimpl;

/**
 * A data set defined by a query text in a source query language.
 */
public interface SourceQueryDataSet {
    String getQuery();
    void setQuery(String query);
}
