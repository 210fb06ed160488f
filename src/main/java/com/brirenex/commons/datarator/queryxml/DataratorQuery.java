/*
 * Builds a JasperReports data source from a query description that EasyXML binds from XML, made of
 * a query string, optional joins and sort fields. getDataSource asks getDataSet for a working data
 * set, which getJRDataset derives from the base dataset's fields, JRDataSourceAdapter adapts, and
 * the cache chosen by getCache supplies. When the query is named or has a join list, the set is
 * wrapped in a JoinedDataSet and each Join's own data set is added; sort orders are then applied
 * and the result is wrapped in a DataratorJRDataSource. The base dataset must be set before
 * getDataSource, because getJRDataset reads its fields.
 */
package com.brirenex.commons.datarator.queryxml;

import com.brirenex.commons.datarator.AbstractSortableDataSet;
import com.brirenex.commons.datarator.DataSetCache;
import com.brirenex.commons.datarator.JoinedDataSet;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.jr.AdHocObjectFactory;
import com.brirenex.commons.datarator.jr.DataratorJRDataSource;
import com.brirenex.commons.datarator.jr.DataratorQueryExecuterFactory;
import com.brirenex.commons.datarator.jr.JRDataSourceAdapter;
import com.brirenex.commons.datarator.jr.QEFactorySupport;
import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.xml.EasyXML;

import io.opentelemetry.extension.annotations.WithSpan;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignQuery;

public class DataratorQuery {

    private QueryString queryString;
    private List sortFieldList;
    /**
     * Source of the field list that getJRDataset filters by this query's name prefix; Join ignores
     * this field and reads its parent's instead.
     */
    private JRDataset baseDataset;
    private Map parameterMap;
    /**
     * Optional map that getCache checks for a "dataSetCache" entry.
     */
    private Map springProperties;
    private List joinList;

    @EasyXML.MapToElement
    public List getJoinList() {
        return joinList;
    }

    public void setJoinList(List joinList) {
        this.joinList = joinList;
    }

    @EasyXML.MapToElement
    public QueryString getQueryString() {
        return queryString;
    }

    public void setQueryString(QueryString queryString) {
        this.queryString = queryString;
    }

    @EasyXML.MapToElement
    public List getSortFieldList() {
        return sortFieldList;
    }

    public void setSortFieldList(List sortFieldList) {
        this.sortFieldList = sortFieldList;
    }

    public void setBaseDataset(JRDataset jrDataset) {
        baseDataset = jrDataset;
    }

    public JRDataset getBaseDataset() {
        return baseDataset;
    }

    public void setParameterMap(Map parameterMap) {
        this.parameterMap = parameterMap;
    }

    public Map getParameterMap() {
        return parameterMap;
    }

    @WithSpan
    public JRDataSource getDataSource() throws JRException {
        try {
            // Held as the AbstractSortableDataSet supertype so it can be replaced by the
            // JoinedDataSet below; the cast back to WorkingDataSet holds because getDataSet
            // returns one.
            AbstractSortableDataSet baseDataSet = getDataSet();

            // A named query, or any non-null list, even an empty one, wraps the base in a
            // JoinedDataSet named after this query, which gives back the "name." prefix.
            if (joinList != null || (queryString != null && queryString.getName() != null)) {
                JoinedDataSet joinedDS = new JoinedDataSet((WorkingDataSet) baseDataSet,
                        (queryString != null) ? queryString.getName() : null);
                baseDataSet = joinedDS;
                Iterator ji = (joinList != null) ? joinList.iterator() : Collections.emptyIterator();
                while (ji.hasNext()) {
                    Join j = (Join) ji.next();
                    // Each Join builds its data set with the inherited getDataSet, using the
                    // parent's base dataset, parameters and spring properties, and is linked from
                    // fromColumn to toColumn under its own query name, so every Join needs a
                    // non-null query string.
                    joinedDS.addDataSet(j.getDataSet(), j.getQueryString().getName(), j.getFromColumn(), j.getToColumn());
                }
            }
    
            List sflist = getSortFieldList();
            if (sflist != null) {
                Iterator sfi = sflist.iterator();
                while (sfi.hasNext()) {
                    SortField sf = (SortField) sfi.next();
                    // Sorting runs after the joins, so when a wrap occurred the orders apply to
                    // the joined set, using the field names exactly as each SortField gives them.
                    baseDataSet.addSortOrder(sf.getFieldName(), sf.isAscending());
                }
            }
            return new DataratorJRDataSource(baseDataSet);
        } catch (DataSetException e) {
            // DataSetException from building, caching, joining or sorting is rethrown as
            // JRException, the only checked type this method declares.
            throw new JRException("error getting datarator", e);
        }
    }

    /**
     * Builds a fresh JRDataset on each call and adapts it with the parameter map, passing null as
     * the third argument, before the cache returns a working set; Join overrides the getters read
     * here, so the same steps serve joined queries.
     */
    protected WorkingDataSet getDataSet() throws JRException, DataSetException {
        JRDataset jrds = getJRDataset();
        CacheableDataSet dataset = new JRDataSourceAdapter(jrds, getParameterMap(), null);
        return getCache().getWorkingDataSet(dataset);
    }

    public void setSpringProperties(Map properties) {
        springProperties = properties;
    }

    public Map getSpringProperties() {
        return springProperties;
    }

    /**
     * A "dataSetCache" entry in the spring properties overrides the cache bean registered with the
     * "datarator" language's properties (QEFactorySupport). A missing map or entry falls back to it.
     */
    protected DataSetCache getCache() {
        DataSetCache cache = null;
        if (getSpringProperties() != null) {
            cache = (DataSetCache)getSpringProperties().get("dataSetCache");
        }
        if (cache == null) {
            cache = (DataSetCache) QEFactorySupport.getProperty(DataratorQueryExecuterFactory.QUERY_LANGUAGE,
                    DataratorQueryExecuterFactory.DATA_SET_CACHE);
        }

        return cache;
    }

    /**
     * The query text and language pass through unchanged, and the fields are the base dataset's
     * fields under this query's name prefix, with the prefix removed. Example: the name "orders"
     * gives the prefix "orders.", so the base field "orders.total" becomes "total" and
     * "customers.id" is skipped; with no name, every field is kept under its own name.
     */
    public JRDataset getJRDataset() {
        // The false argument makes this a non-main dataset.
        JRDesignDataset jrds = new JRDesignDataset(false);

        String tablePrefix = null;

        //handle query (pass-through)
        if (queryString != null) {
            JRDesignQuery query = new JRDesignQuery();
            query.setText(queryString.getText());
            query.setLanguage(queryString.getLanguage());
            jrds.setQuery(query);
            if (queryString.getName() != null) {
                tablePrefix = queryString.getName() + ".";
            }
        }

        //handle fields

        JRField[] fields = getBaseDataset().getFields();
        for (int i = 0; i < fields.length; i++) {
            JRField f = fields[i];
            String fieldName = f.getName();
            if (tablePrefix != null) {
                if (!fieldName.startsWith(tablePrefix)) {
                    continue;
                }
                fieldName = f.getName().substring(tablePrefix.length());
            }

            JRDesignField newField = new JRDesignField();
            newField.setName(fieldName);
            newField.setValueClassName(f.getValueClassName());

            //only fields without an adhoc expression property are added
            String expr = f.getPropertiesMap().getProperty("adhoc.expression");
            if (expr == null) {
                try {
                    jrds.addField(newField);
                } catch (JRException e) {
                    // addField declares JRException, and it is rethrown unchecked because this
                    // method declares no checked exceptions.
                    throw new IllegalStateException("unexpected exception adding field", e);
                }
             }

        }

        return new AdHocObjectFactory().getDataset(jrds);
    }

}
