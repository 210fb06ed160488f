/*
 * A semantic-layer dataset whose rows come from a DataSetCache as a WorkingDataSet, which is built
 * on the first request and then kept. To build it, getWorkingDataSet pushes this dataset's cache
 * options and parameters into the source dataset, or uses this dataset when there is no source. It
 * then fetches the working set under a StagedCacheKey built from that source. Finally it copies
 * calculated fields, supported parameters, filter, sort and group settings onto the working set.
 * Iteration and aggregates go through the working set. The per-cell accessors instead delegate to
 * a separately set wrapped ColumnDataSet.
 */
package com.brirenex.commons.semantic.dsimpl.memory;

import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.DataSetCache;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.ColumnDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.util.QueryExecutionTimeoutException;
import com.brirenex.jasperserver.api.CacheDatasetException;
import com.brirenex.jasperserver.api.JSAwsDataSourceRecoveryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRParameter;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemoryDataSet extends AbstractSemanticLayerDataSet implements ColumnDataSet {
    private static final Log log = LogFactory.getLog(MemoryDataSet.class);
    public static final String DATA_SET_TYPE = "memory";
    private DataSetCache cache;
    private CachedData.StateListener cacheStateListener;
    /**
     * Built once by getWorkingDataSet and returned by every later call, whatever source or query
     * those calls pass.
     */
    protected WorkingDataSet workingDataSet;
    private Map<String, JRParameter> reportParameters;
    /**
     * Backs getColumn, getObject and getRowCount only; it is set independently of workingDataSet.
     */
    private ColumnDataSet wrappedDataSet;

    public Map<String, JRParameter> getReportParameters() {
        return reportParameters;
    }

    public void setReportParameters(Map<String, JRParameter> reportParameters) {
        this.reportParameters = reportParameters;
    }

    public WorkingDataSet getWorkingDataSet() {
        // A null source here makes the three-argument form fall back to this dataset itself.
        return getWorkingDataSet((AbstractSemanticLayerDataSet)getSource(), null);
    }

    public WorkingDataSet getWorkingDataSet(Query executionQuery) {
        return getWorkingDataSet((AbstractSemanticLayerDataSet)getSource(), executionQuery);
    }

    public WorkingDataSet getWorkingDataSet(AbstractSemanticLayerDataSet sourceDataSet, Query executionQuery) {
        // Only the first call builds the working set; later calls go straight to the diagnostic
        // step, so their sourceDataSet and executionQuery arguments have no effect on the result.
        if(this.workingDataSet == null) {
            try {
                if (sourceDataSet != null) {
                    // The source gets this dataset's settings before the key is made, so the
                    // StagedCacheKey below sees these parameter values, including any
                    // datasourceURI entry.
                    sourceDataSet.getCacheOptions().accept(getCacheOptions());
                    sourceDataSet.setParameterValues(getParameterValues());
                    sourceDataSet.setParameterTypes(getParameterTypes());
                } else {
                    sourceDataSet = this;
                }

                this.workingDataSet = this.cache.getWorkingDataSet(sourceDataSet, this.cacheStateListener, new StagedCacheKey(sourceDataSet), executionQuery);
                this.workingDataSet.resetAggregateColumns();

                // Only fields carrying a field expression are added, each as a clone rather than
                // the field object this dataset holds.
                for (ColumnInfo ci : this.getColumnInfoList()) {
                    SemanticLayerField f = (SemanticLayerField) ci;
                    Expression fieldExpr = f.getFieldExpression();
                    if (fieldExpr != null) {
                        this.workingDataSet.addColumnInfo((ColumnInfo) f.clone(), null);
                    }
                }

                Iterator paramIterator = this.getParameterValues().entrySet().iterator();

                while (paramIterator.hasNext()) {
                    Map.Entry<String, Object> param = (Map.Entry) paramIterator.next();
                    ExpressionEvaluator eval = this.workingDataSet.getExpressionEvaluator();
                    // Parameters whose values the evaluator reports as unsupported are skipped
                    // without error.
                    if (eval.supportsParameterValue(param.getValue())) {
                        eval.setParameter(param.getKey(), param.getValue());
                    }
                }

                this.workingDataSet.setFilterString(this.getFilterString());
                this.workingDataSet.setSortColumns(this.getSortList());
                this.workingDataSet.setGroupList(this.getGroupList());
            } catch (QueryExecutionTimeoutException e) {
                throw e;
            } catch (DataSetException e) {
                // When the root cause is a data source recovery failure, it is rethrown as that
                // type with the root message; any other DataSetException becomes a
                // CacheDatasetException.
                if(ExceptionUtils.getRootCause(e) instanceof JSAwsDataSourceRecoveryException){
                    throw new JSAwsDataSourceRecoveryException(ExceptionUtils.getRootCause(e).getMessage());
                }
                throw new CacheDatasetException("exception getting dataset from cache", e);
            }
        }

        // Runs on every call, not only the first. It copies the diagnosed stage key from the
        // source's cache options into this dataset's options, or from this dataset's own options
        // when no source was passed.
        if(getCacheOptions().isCollected()){
            AbstractSemanticLayerDataSet stageSource = sourceDataSet != null ? sourceDataSet : this;
            getCacheOptions().setDiagnosedStageKey(stageSource.getCacheOptions().getDiagnosedStageKey());
        }
        return this.workingDataSet;
    }

    public DataSetIterator getIterator() {
        return this.getWorkingDataSet().getIterator();
    }

    protected void filterChanged() {
    }

    /**
     * Collects messages instead of throwing; an empty joined list yields an empty list. Each join
     * expression is cast to a comparison of two variables, so another expression shape fails with
     * a ClassCastException rather than producing a message.
     */
    public List<String> validate() {
        List<String> errors = new ArrayList();
        Iterator dataSetIterator = this.getJoinedDataSetList().iterator();

        while(dataSetIterator.hasNext()) {
            GenericDataSet ds = (GenericDataSet)dataSetIterator.next();
            AbstractSemanticLayerDataSet slds = (AbstractSemanticLayerDataSet)ds;
            JoinInfo ji = slds.getJoinInfo();
            ComparisonOperator exp = (ComparisonOperator)ji.getJoinExpression();
            Variable lhs = (Variable)exp.getOperand(0);
            Variable rhs = (Variable)exp.getOperand(1);
            Variable left_ds = lhs.getParent();
            Variable right_ds = rhs.getParent();
            // The left operand's parent must be named by this dataset's alias and the right one's
            // by the join alias, so a reversed join such as joined.id = base.id gets both
            // messages.
            if(!left_ds.getName().equals(this.getAlias())) {
                errors.add("dataset on lhs must be base dataset");
            }

            if(!right_ds.getName().equals(ji.getAlias())) {
                errors.add("dataset on rhs must be joined dataset");
            }

            // Both sides are resolved against this dataset's own column list, so the joined field
            // must already appear there under its full name.
            ColumnInfo left_field = this.getColumnInfo(lhs.getFullName());
            ColumnInfo right_field = this.getColumnInfo(rhs.getFullName());
            if(left_field == null) {
                errors.add("lhs field " + lhs.getFullName() + " not found");
            }

            if(right_field == null) {
                errors.add("rhs field " + rhs.getFullName() + " not found");
            }
        }

        return errors;
    }

    public DataSetCache getCache() {
        return this.cache;
    }

    public void setCache(DataSetCache cache) {
        this.cache = cache;
    }

    /**
     * Besides the base query info, the copy shares this dataset's cache, source and wrapped
     * dataset references; newds must be a MemoryDataSet.
     */
    public void copyQueryInfo(AbstractSemanticLayerDataSet newds) {
        MemoryDataSet newmds = (MemoryDataSet)newds;
        super.copyQueryInfo(newmds);
        newmds.setCache(this.cache);
        newmds.setSource(this.getSource());
        newmds.setWrappedDataSet(this.getWrappedDataSet());
    }

    public String getDataSetType() {
        return "memory";
    }

    /**
     * Builds the working set first if no earlier call has done so.
     */
    public Object getAggregateValue(String expr, String type) {
        return this.getWorkingDataSet().getAggregateValue(expr, type);
    }

    public Object getAggregateValue(String expr, String type, String baseFieldName) {
        return this.getWorkingDataSet().getAggregateValue(expr, type, baseFieldName);
    }

    /**
     * Reads the field directly and does not build the working set, unlike the aggregate methods.
     */
    public TreeNode getTreeNode() {
        return this.workingDataSet.getTreeNode();
    }

    public DataColumn getColumn(int i) {
        // With no wrapped dataset, the cell accessors return null and getRowCount returns 0.
        return this.wrappedDataSet == null?null:this.wrappedDataSet.getColumn(i);
    }

    public DataColumn getColumn(String name) {
        return this.wrappedDataSet == null?null:this.wrappedDataSet.getColumn(name);
    }

    public Object getObject(int row, int column) {
        return this.wrappedDataSet == null?null:this.wrappedDataSet.getObject(row, column);
    }

    public Object getObject(int row, String column) {
        return this.wrappedDataSet == null?null:this.wrappedDataSet.getObject(row, column);
    }

    public int getRowCount() {
        return this.wrappedDataSet == null?0:this.wrappedDataSet.getRowCount();
    }

    public CachedData.StateListener getCacheStateListener() {
        return this.cacheStateListener;
    }

    public void setCacheStateListener(CachedData.StateListener cacheStateListener) {
        this.cacheStateListener = cacheStateListener;
    }

    public ColumnDataSet getWrappedDataSet() {
        return this.wrappedDataSet;
    }

    public void setWrappedDataSet(ColumnDataSet wrappedDataSet) {
        this.wrappedDataSet = wrappedDataSet;
    }

    /**
     * No date field is reported for this dataset type; both date lookups return null.
     */
    public String findDateField() {
        return null;
    }

    public AxisName getDateFieldAxis() {
        return null;
    }
}
