/*
 * Cache key for a staged dataset, captured once at construction from the source's alias, max rows,
 * datasource id, filter, path and datasourceURI parameter. Column names and join info are stored
 * but play no part in equals or hashCode. Columns count only through columnNamesHashCode, computed
 * from a sorted copy of the names when cache diagnosis or collection is on, and 0 otherwise. The
 * setters change fields that equals and hashCode read, so changing a key after it is placed in a
 * hash-based map leaves it filed under its old hash.
 */
package com.brirenex.commons.semantic.dsimpl.memory;

import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class StagedCacheKey implements Serializable{

    private static final long serialVersionUID = 5858752057575635158L;
    private String name;
    private int count = 0;
    private List<String> columnNames;
    private String dataSourceId;
    private JoinInfo joinInfo;
    private String filterInfo;
    private String path;
    private String datasourceURI;
    /**
     * Stays 0 unless diagnosis or collection was enabled at construction; setColumnNames does not
     * recompute it.
     */
    private int columnNamesHashCode = 0;

    @Override
    public String toString() {
        // One column is shown by name; zero or several only by count, so three columns print as "3
        // columns".
        int columnsAmount = columnNames == null ? 0 : columnNames.size();
        String columns;
        if (columnsAmount == 1){
           columns = String.format("column=[%s]", columnNames.get(0));
        } else {
            columns = String.format("%s columns", columnsAmount);
        }
        return String.format("Cache Key: name=%s, path=%s, %s, datasourceURI=[%s], dataSourceId=[%s], filterInfo=[%s], count=%s",
                name, path, columns, datasourceURI, dataSourceId, filterInfo, count);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public JoinInfo getJoinInfo() {
        return joinInfo;
    }

    public void setJoinInfo(JoinInfo joinInfo) {
        this.joinInfo = joinInfo;
    }

    public String getFilterInfo() {
        return filterInfo;
    }

    public void setFilterInfo(String filterInfo) {
        this.filterInfo = filterInfo;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDatasourceURI() {
        return datasourceURI;
    }

    public void setDatasourceURI(String datasourceURI) {
        this.datasourceURI = datasourceURI;
    }

    public StagedCacheKey(AbstractSemanticLayerDataSet abs) {
        this.name = abs.getAlias();
        // The row limit is part of the key, so the same dataset with maxRows 100 and with maxRows
        // 200 gives unequal keys.
        this.count = abs.getMaxRows();
        // A copy, so later changes to the dataset's column list do not reach this key.
        this.columnNames = new ArrayList<String>(abs.getColumnNames());
        this.dataSourceId = abs.getDatasourceId();
        this.joinInfo = abs.getJoinInfo();
        this.filterInfo = abs.getFilterString();
        this.path = abs.getPath();
        // Null when there are no parameter values or no datasourceURI entry.
        this.datasourceURI = abs.getParameterValues() != null ? (String) abs.getParameterValues().get("datasourceURI") : null;

        // Sorting makes the hash independent of column order: columns [b, a] and [a, b] both hash
        // the list [a, b], so those keys compare equal.
        if (columnNames != null && (abs.getCacheOptions().isDiagnosed() || abs.getCacheOptions().isCollected())) {
            List<String> sortingList;
            Collections.sort(sortingList = new ArrayList<String>(columnNames), new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Nulls sort before every non-null name, so a null column name does not break
                    // the sort.
                    if (o1 == null && o2 == null)
                        return 0;
                    if (o1 == null)
                        return -1;
                    if (o2 == null)
                        return 1;
                    return o1.compareTo(o2);
                }
            });
            columnNamesHashCode = sortingList.hashCode();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also returns false for a null argument.
        if(!(obj instanceof StagedCacheKey))
            return false;
        if(obj == this)
            return true;
        StagedCacheKey target = (StagedCacheKey) obj;
        // Compares exactly the fields that hashCode combines, so equal keys always produce equal
        // hash codes.
        return new EqualsBuilder()
                .append(getName(),target.getName())
                .append(getCount(),target.getCount())
                .append(getDataSourceId(),target.getDataSourceId())
                .append(getFilterInfo(),target.getFilterInfo())
                .append(getPath(),target.getPath())
                .append(getDatasourceURI(), target.getDatasourceURI())
                .append(getColumnNamesHashCode(), target.getColumnNamesHashCode())
                .isEquals();
    }

    @Override
    public int hashCode(){
        return new HashCodeBuilder()
                .append(name)
                .append(count)
                .append(dataSourceId)
                .append(filterInfo)
                .append(path)
                .append(datasourceURI)
                .append(columnNamesHashCode)
                .toHashCode();
    }

    public int getColumnNamesHashCode() {
        return columnNamesHashCode;
    }
}
