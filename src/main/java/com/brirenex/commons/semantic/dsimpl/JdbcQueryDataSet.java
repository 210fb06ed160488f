package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.xml.EasyXML;

/**
 * A JDBC data set defined by an SQL query; the generated SQL wraps the query as a derived table.
 */
public class JdbcQueryDataSet extends JdbcBaseDataSet implements SourceQueryDataSet {
    private String query;

    @EasyXML.MapToElement
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public String getDataSetType() {
        return "jdbcQuery";
    }

    protected void copyQueryInfo(AbstractSemanticLayerDataSet newds) {
        super.copyQueryInfo(newds);
        ((JdbcQueryDataSet) newds).setQuery(getQuery());
    }
}
