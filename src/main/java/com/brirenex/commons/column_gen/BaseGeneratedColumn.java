/*
 * Base for read-only computed columns of a WorkingDataSet. Each get overload writes the requested
 * row and tree-node position into a TreeNodeContext, then calls the subclass's getValue, which
 * reads that position back through getRow, getRowNode and getColumnNode; the context is the state
 * the two sides share. Any exception from getValue is rethrown, wrapped in
 * CalculatedFieldException with the column's name and expression when the column can be found in
 * its data set. setDataSet must run before size and before that column lookup can succeed.
 */
package com.brirenex.commons.column_gen;

import com.google.common.base.Throwables;
import com.brirenex.commons.datarator.BaseColumnAdapter;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeContext;
import com.brirenex.commons.dimengine.TreeNodeContextImpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseGeneratedColumn extends BaseColumnAdapter {

	private static final long serialVersionUID = 7967229091340419145L;

	/**
	 * LinkedHashMap keeps properties in insertion order; the setter replaces it with the caller's
	 * map.
	 */
	protected Map<String, String> runtimeProperties = new LinkedHashMap<String, String>();

    /**
     * Setter may replace this with null, which getExpressionParameter guards against.
     */
    protected Map<String,Object> expressionParameters = new HashMap<String,Object>();

    protected WorkingDataSet ds;
    /**
     * Default context bound to this column; setTreeNodeContext can swap it for another.
     */
    private TreeNodeContext treeNodeCtx = new TreeNodeContextImpl(this);
    private boolean treeNode;

	public BaseGeneratedColumn() {
	}

	public BaseGeneratedColumn(String typeName) {
		super(typeName, null);
	}
	
	public boolean cacheObjectVersionsOfPrimitives(){
		return false;
	}
	
	/**
	 * Every write throws, whatever the index or value.
	 */
	public void set(int index, Object value) throws DataSetException {
		throw new IllegalArgumentException("expression columns are read-only"); 
	}

	/**
	 * Also adopts the data set's column factory; a null data set throws NullPointerException here.
	 */
	public void setDataSet(WorkingDataSet ds) {
        this.ds = ds;
        this.setColumnFactory(ds.getColumnFactory());
    }

    public void setTreeNodeContext(TreeNodeContext ctx) {
        this.treeNodeCtx = ctx;
    }

    public TreeNodeContext getTreeNodeContext() {
        return treeNodeCtx;
    }

    /**
     * Row count comes from the data set, so calling this before setDataSet throws
     * NullPointerException.
     */
    public int size() {
        return ds.getFullRowCount();
    }

    public void setRuntimeProperties(Map<String, String> runtimeProperties) {
        this.runtimeProperties = runtimeProperties;
    }

    public Map<String, String> getRuntimeProperties() {
        return runtimeProperties;
    }

    public void setTreeNodeCalculation(boolean treeNode) {
        this.treeNode = treeNode;
    }

    public boolean isTreeNodeCalculation() {
        return treeNode;
    }

    protected TreeNode getRowNode() {
        return treeNodeCtx.getRowNode();
    }
    
    protected Integer getRow() {
        return treeNodeCtx.getRow();
    }

    protected TreeNode getColumnNode() {
        return treeNodeCtx.getColumnNode();
    }

    public Object get(TreeNode rowNode) {
        treeNodeCtx.set(rowNode, null);
        return tryGetValue();
    }
    
    public Object get(TreeNode rowNode, TreeNode columnNode) {
        treeNodeCtx.set(rowNode, columnNode);
        return tryGetValue();
    }

    public Object get(TreeNode parentRowNode, int row) {
        treeNodeCtx.set(parentRowNode, row);
        return tryGetValue();
    }

    /**
     * Plain row access: the row node is null, so getValue sees only the row index.
     */
    public Object get(int row) {
        treeNodeCtx.set(null, row);
        return tryGetValue();
    }

    /**
     * Throwables.propagate rethrows an unchecked exception as is and wraps a checked one in
     * RuntimeException; a CalculatedFieldException is unchecked and is thrown directly.
     */
    protected Object tryGetValue() {
        try {
            return getValue();
        } catch (Exception e) {
            throw Throwables.propagate(prepareExpressionEvaluationException(e));
        }
    }

    protected abstract Object getValue();

    protected Exception prepareExpressionEvaluationException(Exception cause) {
        ColumnInfo columnInfo;
        if((columnInfo = getColumnInfo()) != null){
            return new CalculatedFieldException(cause, columnInfo.getName(), columnInfo.getExpression());
        }
        return cause;
    }

    /**
     * Scans the data set's columns in order for one equal to this column; returns null when no
     * data set is set or none matches.
     */
    protected ColumnInfo getColumnInfo() {
        WorkingDataSet dataSet;

        if((dataSet = this.ds) != null){
            for(int columnIndex = 0, columnCount = dataSet.getColumnCount(); columnIndex < columnCount; columnIndex++) {
                DataColumn column = dataSet.getColumn(columnIndex);
                if(this.equals(column)) {
                    return dataSet.getColumnInfo(columnIndex);
                }
            }
        }

        return null;
    }

    /**
     * Returns null both for a missing name and when the parameter map was set to null.
     */
    protected Object getExpressionParameter(String name) {
        if(expressionParameters == null) {
            return null;
        }
        return expressionParameters.get(name);
    }

    public void setExpressionParameters(Map<String,Object> expressionParameters) {
        this.expressionParameters = expressionParameters;
    }
	
}
