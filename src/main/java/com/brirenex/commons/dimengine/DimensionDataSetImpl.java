/*
 * Extends a working data set with row and column dimensions, named measures and per-axis trees of
 * nodes used to lay out table or crosstab results. Axes arrive through initAxis or addDimension,
 * where each query level becomes a dimension built by a categorizer chosen from the field type.
 * Measures are registered by name, and a cell value is resolved by finding the measure member on
 * the column node, then the row node, and reading a generated column for that pair. The first
 * getAxisRootNode call for an axis builds its tree from the dimensions present at that moment and
 * caches it, so dimensions must be added before any tree is requested. findDateField also records
 * which axis holds the date dimension, which getObject reads right after calling it.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.AggregateColumnInfo;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.EffectiveAggregateColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dimengine.axistransform.AxisTransformerFactory;
import com.brirenex.commons.dimengine.axistransform.NodeSorter;
import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;
import com.brirenex.commons.dimengine.axistransform.SortAxisByMeasure;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.BaseQueryAxis;
import com.brirenex.commons.query.BaseQueryLevel;
import com.brirenex.commons.query.MultiAxisQuery;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.commons.query.QueryLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.olap4j.Cell;
import org.springframework.beans.factory.annotation.Value;

public class DimensionDataSetImpl extends WorkingDataSet implements DimensionDataSet, Serializable {
    private static Logger log = LogManager.getLogger(DimensionDataSetImpl.class);
    /**
     * Both lists get a NullDimension from init, so real dimensions start at index 1 and keep the
     * order they were added.
     */
    private List<Dimension> rowDims = new ArrayList<Dimension>();
    private List<Dimension> colDims = new ArrayList<Dimension>();
    private List<ColumnInfo> measures = new ArrayList<>();
    private AxisName measureAxis;

    /**
     * Insertion order matters because getMeasureLike returns the first matching key. A repeated
     * name replaces the entry here while the measures list keeps both copies.
     */
    private Map<String, ColumnInfo> measuresByName = new LinkedHashMap<String, ColumnInfo>();

    /**
     * Filled lazily by getAxis with an empty BaseQueryAxis, or overwritten by initAxis.
     */
    private Map<AxisName, QueryAxis> axes = new HashMap<AxisName, QueryAxis>();

    /**
     * Cache of built axis trees, keyed by axis. Nothing in this class removes entries, so a tree
     * reflects the dimensions that existed when it was first built.
     */
    private Map<AxisName, TreeNode> rootNodes = new HashMap<AxisName, TreeNode>();

    private boolean hideAllForSingleMember = false;
    private String discriminatorKey;
    private AxisTransformerFactory axisTransformerFactory;
    /**
     * Passed to every TreeNodeBuilder as its node limit. Integer.MAX_VALUE leaves the number of
     * nodes unbounded.
     */
    private int axisNodeLimit = Integer.MAX_VALUE;

    public AxisName getDateFieldAxis() {
        return dateFieldAxis;
    }

    public void setDateFieldAxis(AxisName dateFieldAxis) {
        this.dateFieldAxis = dateFieldAxis;
    }

    /**
     * Written as a side effect of findDateField, which sets it to the axis of the last date or
     * timestamp dimension it scanned.
     */
    public AxisName dateFieldAxis=null;

    public boolean isUseForUnrollDataSet() {
        return useForUnrollDataSet;
    }

    public void setUseForUnrollDataSet(boolean useForUnrollDataSet) {
        this.useForUnrollDataSet = useForUnrollDataSet;
    }

    private boolean useForUnrollDataSet=false;

    public boolean isReflectToggleStateForNoSummaryRow() {
        return reflectToggleStateForNoSummaryRow;
    }

    public void setReflectToggleStateForNoSummaryRow(boolean reflectToggleStateForNoSummaryRow) {
        this.reflectToggleStateForNoSummaryRow = reflectToggleStateForNoSummaryRow;
    }

    /**
     * Spring fills this from the property when it manages the bean, with false as the default when
     * the property is unset.
     */
    @Value("${adhoc.nodeToggle.reflectToggleStateForNoSummaryRow.enabled:false}")
    private boolean reflectToggleStateForNoSummaryRow = false;


    /**
     * The NullDimension placeholders are appended after the superclass init. Calling init again
     * would add a second pair.
     */
    public void init(com.brirenex.commons.datarator.WorkingDataSet orig, List<com.brirenex.commons.datarator.ColumnInfo> columnInfoList, List<com.brirenex.commons.datarator.DataColumn> dataColumnList) {
        super.init(orig, columnInfoList, dataColumnList);
        rowDims.add(new NullDimension(this));
        colDims.add(new NullDimension(this));
    }

    ;

    /**
     * Returns the same instance on repeated calls because a missing axis is stored as soon as it
     * is created.
     */
    public QueryAxis getAxis(AxisName axisName) {
        if (!axes.containsKey(axisName)) {
            axes.put(axisName, new BaseQueryAxis(axisName));
        }

        return axes.get(axisName);
    }


    /**
     * A null axis is ignored. Dimensions are appended, not replaced, so initializing the same axis
     * twice duplicates its dimensions.
     */
    public void initAxis(QueryAxis axis) {
        if (axis == null)
            return;

        axes.put(axis.getAxisName(), axis);

        for (QueryLevel level : axis.getVisibleLevels()) {

            addDimension(axis.getAxisName(), level);
        }
    }

    public void setFilter(Expression filter) {
        super.setFilter(filter);
    }

    public List<Dimension> getRowDimensions() {
        return rowDims;
    }

    public List<Dimension> getColumnDimensions() {
        return colDims;
    }

    public List<Dimension> getDimensions(AxisName axis) {
        switch (axis) {
            case ROWS:
                return rowDims;
            case COLUMNS:
                return colDims;
            default:
                throw new IllegalArgumentException("invalid axis " + axis);
        }
    }

    public Dimension getRowDimension(int i) {
        return rowDims.get(i);
    }

    public Dimension getColumnDimension(int i) {
        return colDims.get(i);
    }


    /**
     * Only ROWS and COLUMNS are accepted, and an out-of-range dimIndex throws from the list
     * lookup.
     */
    public int getDimensionDepth(AxisName axisName, int dimIndex) {

        Dimension dim = null;
        switch (axisName) {
            case ROWS:
                dim = this.getRowDimension(dimIndex);
                break;

            case COLUMNS:
                dim = this.getColumnDimension(dimIndex);
                break;

            default:
                // COLUMN, MEASURE, BODY, etc.  do not have depth relevance
                throw new RuntimeException("unhandled AxisName type '" + axisName.toString() + "'");
        }

        return 0;
    }


    public void addDimension(AxisName axis, Dimension dim) {
        switch (axis) {
            case ROWS:
                rowDims.add(dim);
                break;
            case COLUMNS:
                colDims.add(dim);
                break;
            default:
                throw new IllegalArgumentException("unknown axis: " + axis);
        }
    }

    public void addDimension(AxisName axis, String fieldName) {
        QueryLevel level = new BaseQueryLevel(getColumnInfo(fieldName));
        addDimension(axis, level);

    }


    /**
     * A measures level becomes a MeasuresDimension that copies only the expanded flag. Any other
     * level gets a categorizer picked by field type and categorizer name, configured with mask,
     * member limit and, for a DataDiscriminator, the discriminator key. For an axis other than
     * ROWS or COLUMNS, getDimensions throws before the dimension is stored.
     */
    public void addDimension(AxisName axis, QueryLevel level) {

        ColumnBasedDimensionImpl dim = null;

        if (level.isMeasuresLevel()) {
            dim = new MeasuresDimension(this);
            dim.setExpanded(level.isExpanded());
        } else {
            Categorizer cat = getCategorizerFactory().getCategorizer(
                    level.getField().getType(),
                    level.getCategorizerName());
            cat.setMask(level.getMask());
            Categorizer.setMessageSource(getCategorizerFactory().getMessageSource());
            if (cat instanceof DataDiscriminator) {
                ((DataDiscriminator) cat).setDiscriminatorKeyForNonAggregatedField(discriminatorKey);
            }

            cat.setMaxMembers(level.getMaxMembers());
            dim = cat.createDimension(this, level.getField().getName());

            dim.setIncludeAll(level.isIncludeAll());
            log.debug("Enforce expand node when no summary row  (handleExpandCollapseLevel) = "+reflectToggleStateForNoSummaryRow);
            if(isReflectToggleStateForNoSummaryRow())
            {
                // With the flag on, a level without an "All" member is always expanded. For
                // example, expanded=false with includeAll=false yields expanded=true.
                dim.setExpanded(level.isExpanded() || !level.isIncludeAll());
                //force expand immediate parent to node
                if(!level.isIncludeAll() && getDimensions(axis).size() >0)
                {
                    // The previous dimension on the same axis is expanded as well when it has an
                    // "All" member, so the new level's nodes stay reachable under it.
                    Dimension lastDim = getDimensions(axis).get(getDimensions(axis).size()-1);
                    if(lastDim instanceof ColumnBasedDimensionImpl && lastDim.isIncludeAll())
                    {
                        ((ColumnBasedDimensionImpl)lastDim).setExpanded(true);
                        log.debug("set last field column to expand - "+lastDim.getFieldName() );
                    }
                }



            }
            else {
                dim.setExpanded(level.isExpanded());
            }
        }
        log.debug("EXPAND [" + dim.getFieldName() + "] = " + dim.isExpanded()+" Include All :"+dim.isIncludeAll());
        addDimension(axis, dim);
    }

    public void addMeasuresDimension(AxisName axis) {
        addDimension(axis, new MeasuresDimension(this));
    }


    public void addMeasure(String name, String expr, String type) {
        addMeasure(name, expr, type, null, null);
    }

    /**
     * Stored both by position and by name so measures can be reached either by index or by name.
     */
    public void addMeasure(String name, String expr, String type, String firstLevelExpression, String firstLevelFunction) {
        ColumnInfo ci = new AggregateColumnInfo(name, expr, type, firstLevelExpression, firstLevelFunction);
        measures.add(ci);
        measuresByName.put(name, ci);
    }


    public ColumnInfo getMeasure(int index) {
        return measures.get(index);
    }

    public List<ColumnInfo> getMeasures() {
        return measures;
    }

    public ColumnInfo getMeasure(String name) {
        return measuresByName.get(name);
    }

    /**
     * Returns the first measure, in insertion order, whose name starts with the given text. With
     * "sales_sum" and "sales_avg" registered, "sales" returns "sales_sum". An exact name is also a
     * prefix match, so when the loop finds nothing the final lookup yields null.
     */
    public ColumnInfo getMeasureLike(String name) {
        for (String key : measuresByName.keySet()) {
            if (key.startsWith(name)) {
                return measuresByName.get(key);
            }
        }
        return measuresByName.get(name);
    }

    /**
     * The column node is searched above and then below before the row node is tried. Only the
     * measure's name is passed on, and getObject dereferences rowNode, so a non-null row node is
     * required once a measure is found.
     */
    public Object getMeasure(TreeNode colNode, TreeNode rowNode) {
        MeasureDimensionMember measureMember = null;
        if (colNode != null) {
            //	try column axis first
            measureMember = colNode.findMeasureAbove();
            if (measureMember == null) {
                measureMember = colNode.findMeasureBelow();
            }
        }

        //	if we didn't get a measure from the column node, try the row node
        if (measureMember == null && rowNode != null) {
            measureMember = rowNode.findMeasureAbove();
            if (measureMember == null) {
                measureMember = rowNode.findMeasureBelow();
            }
        }

        //	if we still have no measure member, then don't waste our time looking up measure values.
        if (measureMember == null) {
            return null;
        }

        //	get the ColumnInfo for the measure; getObject() looks the measure up by its name.
        ColumnInfo measure = measureMember.getMeasure();

        //	get the measure Object from the appropriate nodes
        return getObject(measure.getName(), rowNode, colNode);
    }


    /**
     * An unknown measure name throws. Any failure while resolving the aggregate field or column is
     * rethrown as a RuntimeException carrying the original cause.
     */
    public Object getObject(String measureName, TreeNode rowNode, TreeNode colNode) {
        //	get the ColumnInfo for the measure
        ColumnInfo measure = getMeasure(measureName);
        if (measure == null) {
            throw new IllegalArgumentException("measure '" + measureName + "' not found");
        }

        // detail rows have no group affiliation: simply return the cell directly.
        if (rowNode.getMember() instanceof DetailsDimensionMember) {
            // A detail member stands for a single data row, so the first set bit of its row set
            // picks that row in the raw column.
            int row = rowNode.getMember().getRowSet().nextSetBit(0);
            return getColumn(measureName).get(row);
        }

        String exp = null;
        try {

            //	get the BaseField for the measure based on the row/column nodes
            BaseField aggregateField;
            // Arguments are evaluated left to right, so findDateField runs first and
            // getDateFieldAxis returns the axis that scan just recorded.
            aggregateField = measure.getAggregateField(rowNode, colNode, findDateField(),getDateFieldAxis(), getIntSetFactory().empty());
            String baseFieldName = measure.getBaseFieldName();

            //	get the measure column
            HierarchyAwareDataColumn measureColumn = getGeneratedColumn(aggregateField.getExpression(),
                    aggregateField.getType(), baseFieldName);

            //	return the measure column's value given the node parameters
            return measureColumn.get(rowNode, colNode);
        } catch (Exception e) {
            throw new RuntimeException("failed to resolve measure '" + measureName + "'", e);
        }

    }

    public TreeNode getRowAxisNode() {
        return getAxisRootNode(AxisName.ROWS);
    }

    public TreeNode getColumnAxisNode() {
        return getAxisRootNode(AxisName.COLUMNS);
    }

    /**
     * A new builder is created on every call, but it is used only when the axis has no cached tree
     * yet.
     */
    @Override
    public TreeNode getAxisRootNode(AxisName axis) {
        QueryAxis queryAxis = getAxis(axis);
        TreeNodeBuilder builder = createTreeNodeBuilder(queryAxis);
        return getAxisRootNode(axis, builder);
    }

    public TreeNode getAxisRootNode(AxisName axisName, TreeNodeBuilder treeNodeBuilder) {
        if (!rootNodes.containsKey(axisName)) {
            List<Dimension> dimensionList = getDimensions(axisName);
            String dateField = findDateField();
            // The query type passed in is "CROSSTAB" or "TABLE", as computed by getQueryType.
            TreeNode rootNode = treeNodeBuilder.createRootNode(dimensionList, dateField, this.getQueryType());
            rootNodes.put(axisName, rootNode);
        }
        return rootNodes.get(axisName);
    }

    public TreeNodeBuilder createTreeNodeBuilder() {
        // The default builder carries an empty ROWS axis with no levels.
        return createTreeNodeBuilder(new BaseQueryAxis(AxisName.ROWS));
    }

    /**
     * Copies this data set's "All"-hiding flag and node limit into the builder. Time balance is
     * set only when an execution query exists, and the transformer factory is handed over together
     * with this data set.
     */
    public TreeNodeBuilder createTreeNodeBuilder(QueryAxis queryAxis) {
        TreeNodeBuilder builder = new BaseTreeNodeBuilder(queryAxis, this.getIntSetFactory());
        builder.setHideAllForSingleMember(hideAllForSingleMember);
        builder.setNodeLimit(this.getAxisNodeLimit());
        if (this.getExecutionQuery() != null) {
            builder.setTimeBalance(this.getExecutionQuery().containsDateTimeAggregate());
        }
        builder.setTransformer(axisTransformerFactory, this);
        return builder;
    }

    /**
     * A null or empty path returns the root itself, and a path that matches no child returns null.
     */
    public TreeNode getNodeByPath(AxisName axis, TreePath path) {
        TreeNode currNode = getAxisRootNode(axis);

        if (CollectionUtils.isEmpty(path)) {
            return currNode;
        }

        currNode = currNode.getChildByPath(path);

        if (currNode == null)
            return null;

        //	could end up in an empty, useless detail node when "All" members
        //	are hidden.  if this node consists of all "All" members, then
        //	go to the non-detail child node.
        while (true) {
            // Follows children that share the current node's name until none is left. For a chain
            // X → X → X, the deepest X is returned.
            TreeNode lastNode = currNode.getChild(currNode.getName());
            if (lastNode == null)  //	we're there
                return currNode;

            currNode = lastNode;
        }

    }


    public Cell getMeasureCell(TreeNode column, TreeNode row) {
        throw new RuntimeException("method not supported.");
    }

    /**
     * Returns OK as soon as a MeasuresDimension appears on either axis. Otherwise the result is
     * MISSING_MEASURE_DIMENSION if any real dimension exists, or EMPTY_RESULT_AXIS when both axes
     * hold only NullDimensions. For example, rows [Null, Region] with columns [Null] gives
     * MISSING_MEASURE_DIMENSION.
     */
    public Status getStatus() {
        Status status = Status.EMPTY_RESULT_AXIS;
        for (Dimension d : getRowDimensions()) {
            if (d instanceof MeasuresDimension) {
                return Status.OK;
            } else if (!(d instanceof NullDimension)) {
                status = Status.MISSING_MEASURE_DIMENSION;
            }
        }

        for (Dimension d : getColumnDimensions()) {
            if (d instanceof MeasuresDimension) {
                return Status.OK;
            } else if (!(d instanceof NullDimension)) {
                status = Status.MISSING_MEASURE_DIMENSION;
            }
        }

        return status;
    }

    public void setHideAllForSingleMember(boolean hideAllForSingleMember) {
        this.hideAllForSingleMember = hideAllForSingleMember;
    }

    public boolean isHideAllForSingleMember() {
        return hideAllForSingleMember;
    }

    public String getDiscriminatorKey() {
        return this.discriminatorKey;
    }

    public void setDiscriminatorKey(String discriminatorKey) {
        this.discriminatorKey = discriminatorKey;
    }

    public AxisTransformerFactory getAxisTransformerFactory() {
        return axisTransformerFactory;
    }

    public void setAxisTransformerFactory(AxisTransformerFactory axisTransformerFactory) {
        this.axisTransformerFactory = axisTransformerFactory;
    }

    public int getAxisNodeLimit() {
        return axisNodeLimit;
    }

    public void setAxisNodeLimit(int axisNodeLimit) {
        this.axisNodeLimit = axisNodeLimit;
    }

    /**
     * The raw NodeSorter cast bridges the sorter's own type argument to T. Any other
     * transformation type throws, and a null xform fails both instanceof checks and then throws
     * from getClass.
     */
    @Override
    public <T extends AxisTransformation> NodeSorter<T> getNodeSorter(T xform) {
        if (xform instanceof SortAxisByMeasure) {
            //	refactor this cast to look nicer
            return (NodeSorter<T>) (NodeSorter) new AxisSorter((SortAxisByMeasure) xform, this);
        }

        if (xform instanceof SortAxisByHeader) {
            return (NodeSorter<T>) (NodeSorter) new AxisHeaderSorter((SortAxisByHeader) xform, this);
        }

        throw new RuntimeException("getNodeSorter() got called with AxisTransformation of unsupported type: " + xform.getClass().getName());
    }

    public void setMeasureDisplayNames(Map<String, String> measureLabelsMap) {
        String measureName;
        String label;

        for (ColumnInfo ci : this.getMeasures()) {
            // The lookup key is the measure name up to its last underscore, so "revenue_sum" looks
            // up "revenue". A name with no underscore makes substring throw. Measures without a
            // label in the map keep their current display.
            measureName = ci.getName().substring(0, ci.getName().lastIndexOf("_"));
            label = measureLabelsMap.get(measureName);
            if (label != null)
                ci.setDisplay(label);
        }
    }

    /**
     * Counts date and timestamp dimensions on both axes, skipping NullDimensions, and returns a
     * field name only when exactly one exists. dateFieldAxis is updated even when null is
     * returned: one date on rows and one on columns gives null with the axis left at COLUMNS. With
     * no date dimension, the axis keeps its earlier value.
     */
    public String findDateField() {

        int count = 0;
        String fieldname = "";
        for (Dimension d : rowDims) {
            if(d instanceof  NullDimension)
                continue;
            if (TypeUtil.isTimestampType(d.getType()) || TypeUtil.isDateType(d.getType())) {
                fieldname = d.getFieldName();
                count++;
                this.dateFieldAxis = AxisName.ROWS;
            }
        }
        for (Dimension d : colDims) {
            if(d instanceof  NullDimension)
                continue;
            if (TypeUtil.isTimestampType(d.getType()) || TypeUtil.isDateType(d.getType())) {
                fieldname = d.getFieldName();
                count++;
                this.dateFieldAxis = AxisName.COLUMNS;
            }
        }
        if (count != 1) return null;

        return fieldname;
    }

    public Object getAggregateValue(ColumnInfo ci,TreeNode rowNode,TreeNode columnNode) throws Exception {

        return super.getAggregateValue(ci,rowNode,columnNode);
    }

    public EffectiveAggregateColumnInfo getEffectiveField(ColumnInfo ci, TreeNode rowNode, TreeNode columnNode) throws Exception{

         return super.getEffectiveColumnField(ci, rowNode, columnNode);
    }

    /**
     * A null execution query fails the instanceof test and yields "TABLE".
     */
    public String getQueryType() {
        if (this.getExecutionQuery() instanceof MultiAxisQuery) {
            return "CROSSTAB";
        }
        else {
            return "TABLE";
        }
    }

    /**
     * Advances the iterator once and treats an IllegalArgumentException as an empty result. Any
     * DataSetException still propagates to the caller.
     */
    public boolean hasRows() throws DataSetException {
        DataSetIterator itr = this.getIterator();
        boolean hasRows = false;
        try {
            if( itr.next() )
                hasRows = true;
        }catch (IllegalArgumentException e)
        {
            // no row found
            hasRows=false;
        }


        return hasRows;
    }




}
