/*
 * Defines a multidimensional view over a WorkingDataSet. The view is initialized with measures and
 * columns and exposes its row and column dimensions as axis tree nodes. It answers aggregate,
 * measure and field values, or an olap4j Cell, for a row node and column node pair. Results are
 * shaped by an IntSet filter bit set, row and axis-node limits, node sorters and axis
 * transformers, and a Status reports whether the result is usable.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.EffectiveAggregateColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.axistransform.AxisTransformerFactory;
import com.brirenex.commons.dimengine.axistransform.NodeSorter;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.commons.intset.IntSetFactory;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;

import java.util.List;
import java.util.Map;

import org.olap4j.Cell;

public interface DimensionDataSet {

    public static final String PROP_ORIGINAL_MEASURE_NAME = "original_measure_name";

    /**
     * The longer overload also carries a display label and a measure id. The short one takes only
     * the field name, expression and aggregator.
     */
    public void addMeasure(String fieldName, String expression, String aggregator, String label, String measureId);

    public void addMeasure(String fieldName, String expression, String aggregator);

    public Object getAggregateValue(String measureName, String aggString, TreeNode rowNode);

    public Object getAggregateValue(String measureName, String aggString, TreeNode rowNode, TreeNode columnNode);

    /**
     * This method and getEffectiveField declare a checked Exception, which callers must handle or
     * propagate, unlike the string-keyed overloads above.
     */
    public Object getAggregateValue(ColumnInfo field, TreeNode rowNode, TreeNode columnNode) throws Exception;

    public EffectiveAggregateColumnInfo getEffectiveField(ColumnInfo measure, TreeNode rowNode, TreeNode columnNode) throws Exception;

    public DataColumn getColumn(String colName);

    public List<Dimension> getColumnDimensions();

    public List<Dimension> getDimensions(AxisName axisName);

    public int getDimensionDepth(AxisName axisName, int startingIndex);

    public ExpressionEvaluator getExpressionEvaluator();

    public IntSet getFilterBitSet();

    public int getFullRowCount();

    public ColumnInfo getMeasure(int colNo);

    public Cell getMeasureCell(TreeNode rowNode, TreeNode columnNode);

    public List<ColumnInfo> getMeasures();

    public Object getMeasure(TreeNode rowNode, TreeNode columnNode);

    public Object getObject(String fieldName, TreeNode rowNode, TreeNode columnNode);

    public TreeNode getRowAxisNode();

    public TreeNode getColumnAxisNode();

    public TreeNode getAxisRootNode(AxisName axisName);

    /**
     * A caller may supply its own TreeNodeBuilder, which createTreeNodeBuilder produces from a
     * QueryAxis.
     */
    public TreeNode getAxisRootNode(AxisName axisName, TreeNodeBuilder builder);

    public TreeNodeBuilder createTreeNodeBuilder(QueryAxis queryAxis);

    public TreeNode getNodeByPath(AxisName axisName, TreePath path);

    public List<Dimension> getRowDimensions();

    /**
     * Outcome codes: a usable result, a missing measure dimension, an empty result axis, or a
     * fatal error.
     */
    public enum Status {OK, MISSING_MEASURE_DIMENSION, EMPTY_RESULT_AXIS, FATAL_ERROR}

    public Status getStatus();

    /**
     * Takes the working data set with the measure and column lists, which use the same ColumnInfo
     * and DataColumn types that getMeasures and getColumn return.
     */
    public void init(WorkingDataSet dataSet, List<ColumnInfo> measures, List<DataColumn> cols);

    public void setFilterBitSet(IntSet filterBitSet);

    public void setMaxRows(int maxRows);

    /**
     * Because it is generic over the transformation type, the returned sorter is typed to the same
     * AxisTransformation subtype that is passed in.
     */
    public <T extends AxisTransformation> NodeSorter<T> getNodeSorter(T transformation);

    public void setMeasureDisplayNames(Map<String, String> names);

    public boolean isRowLimitExceeded();

    public void setRowLimitExceeded(boolean rowLimitExceeded);

    /**
     * Declares DataSetException, unlike the plain getters.
     */
    public boolean hasRows() throws DataSetException;

    public IntSetFactory getIntSetFactory();

    public void setHideAllForSingleMember(boolean hideAllForSingleMember);

    public boolean isHideAllForSingleMember();

    public String getDiscriminatorKey();

    public void setDiscriminatorKey(String discriminatorKey);

    public AxisTransformerFactory getAxisTransformerFactory();

    public void setAxisTransformerFactory(AxisTransformerFactory transformerFactory);

    public int getAxisNodeLimit();

    public void setAxisNodeLimit(int axisNodeLimit);

}
