package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.JoinOptions;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.JoinInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A sortable data set carrying a filter, parameter values and links to other GenericDataSets
 * through joins, a joining data set and a source.
 */
public interface GenericDataSet extends SortableDataSet {
    /**
     * setFilter and clearFilter replace or drop the whole filter, while addFilter adds to it.
     */
    void setFilter(Expression filter);
        
    void addFilter(Expression filter);
    
    Expression getFilter();
    
    void clearFilter();

    /**
     * when this data set is joined with other datasets,
     * if the joins have a border effect, we need to take
     * observations with NULL joined data rows into account.
     */
    boolean getHasComplexJoins();
    
    void setHasComplexJoins(boolean hasComplexJoins);

    /**
     * clears the connected datasets to remove possible circular references
     */
    void clearJoinedDataSetRefs();
    
    GenericDataSet getJoiningDataSet();

    void setJoiningDataSet(GenericDataSet joiningDr);
    
    void joinDataSet(GenericDataSet dataSet);

    List<GenericDataSet> getJoinedDataSetList();
        
    void setJoinedDataSetList(List<GenericDataSet> joinedDataSetList);
    
    void setJoinInfo(JoinInfo joinInfo);
    
    JoinInfo getJoinInfo();
    
    void setJoinOptions(JoinOptions joinOptions);
    
    JoinOptions getJoinOptions();

    void setSource(GenericDataSet query);
    
    GenericDataSet getSource();
    
    String getAlias();

    ExpressionEvaluator getExpressionEvaluator();
            
    void setParameterValues(Map<String, Object> parameterValues);
    
    Map<String, Object> getParameterValues();

    /**
     * Follows join links, so the set can reach beyond directly joined data sets.
     */
    Set<GenericDataSet> getConnectedDatasets();
    
    Set<GenericDataSet> getConnectedDatasets(String withTable);

    Set<String> getOtherSideOfJoins();
}
