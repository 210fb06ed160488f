/*
 * Presents a paged window of another WorkingDataSet by keeping a reference to it and passing a
 * paging iterator factory into the parent's own iteration calls. The factory is built from an
 * offset, a page size and a subtotal-placement flag. All data, metadata and settings stay in the
 * parent, which is the only state the view shares with other code. The view itself holds just the
 * page size, the factory and an indexing visitor. The constructor must assign the parent first,
 * because choosing the visitor and flushing the aggregate cache both read it. Three methods fall
 * back to the inherited implementation while the parent reference is still null.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetCacheOptions;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.LevelDefinition;
import com.brirenex.commons.dataset.MetaElement;
import com.brirenex.commons.dataset.MetaHolder;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.TableElement;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.HierarchyAwareDataColumn;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.formula.BaseMetaHolder;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.commons.query.Query;

import java.io.Serializable;
import java.text.Collator;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A paging view over another WorkingDataSet. Only getTopLevelIterator and getIterator apply the
 * offset and page size. Every other method forwards to the parent, so getters report the parent's
 * whole state and setters change the parent, which every other view over the same parent then
 * sees.
 */
public class PagedWorkingDataSet extends WorkingDataSet implements PagedDataSet, Serializable {

    /**
     * Source of all data and settings; this class adds only the paging iterator factory and the
     * indexing visitor.
     */
    private WorkingDataSet parent;
    /**
     * Stored only for getPageSizes. The factory gets the same value in the constructor, and
     * nothing in this class reassigns either afterwards, so the two stay equal.
     */
    private int pageSize;
    /**
     * One factory serves every paged iteration of this view, so each iterator from
     * getTopLevelIterator or getIterator is given the same offset, page size and subtotal
     * placement.
     */
    private DatasetIteratorFactory iteratorFactory;
    /**
     * Chosen once by the constructor and passed, as the same instance, to every
     * getTopLevelIterator call. getIterator does not use it.
     */
    private MultiLevelDatasetVisitor multiLevelDatasetVisitor;

    /**
     * offset and pageSize are handed to the iterator factory, and pageSize is also kept for
     * getPageSizes. subTotalsBeforeDetails goes to both the factory and the choice of visitor, so
     * iteration and range numbering place subtotal rows the same way.
     */
    public PagedWorkingDataSet(WorkingDataSet parent, int offset, int pageSize, boolean subTotalsBeforeDetails) {
        // Assigned before anything else because the statements below read it. A null parent throws
        // NullPointerException at the isIncludeDetailLevel call, after the factory has already
        // been built.
        this.parent = parent;
        this.pageSize = pageSize;
        // The constructor does not check offset or pageSize, so zero or negative values reach the
        // factory as given. For example, offset 40 and pageSize 20 are passed on exactly as 40 and
        // 20, with no arithmetic here.
        this.iteratorFactory = new PagedDatasetIteratorFactory(offset, pageSize, subTotalsBeforeDetails);
        // Pre-order counts a group member's own row before its children, post-order after them.
        if (subTotalsBeforeDetails) {
            // isIncludeDetailLevel is read once here; a later setIncludeDetailLevel reaches the
            // parent but not this visitor.
            this.multiLevelDatasetVisitor = new PreOrderDFTDatasetIndexingVisitor(parent.isIncludeDetailLevel());
        } else {
            this.multiLevelDatasetVisitor = new PostOrderDFTDatasetIndexingVisitor(parent.isIncludeDetailLevel());
        }
        // Flushes the parent's aggregate cache on every construction, which also affects any other
        // view over the same parent.
        flushAggregateColumn();
    }

    /**
     * The query is taken from the parent as is. Nothing in this method adds the offset or page
     * size to it.
     */
    @Override
    public Query getExecutionQuery() {
        return parent.getExecutionQuery();
    }

    /**
     * Groups added through this view's addGroup methods are stored on the parent, which is the
     * object iterated here, so they take effect on the next call.
     */
    @Override
    public DataSetIterator getTopLevelIterator() {
        // The visitor records a paging range for each group member while the levels are walked, so
        // the positions follow the subtotal placement chosen in the constructor.
        return parent.getTopLevelIterator(iteratorFactory, multiLevelDatasetVisitor);
    }

    /**
     * Shares the factory with getTopLevelIterator, so a flat walk and a grouped walk of the same
     * view are given the same offset and page size.
     */
    @Override
    public DataSetIterator getIterator() {
        // Flat iteration, paged by the factory alone. No visitor is passed, so no paging ranges
        // are recorded.
        return parent.getIterator(iteratorFactory);
    }

    /**
     * Example: a view built with pageSize 25 returns {25}. A new array is built on each call, so a
     * caller that changes it affects neither this view nor later calls.
     */
    @Override
    public int[] getPageSizes() {
        // One page size for the whole view, never one per level.
        return new int[]{pageSize};
    }

    @Override
    public String getName() {
        return parent.getName();
    }

    @Override
    public Object getAggregateValue(String expr, String type) {
        // Aggregates come from the parent; the page bounds play no part in them.
        return parent.getAggregateValue(expr, type);
    }

    @Override
    public void setName(String name) {
        // Renames the parent; the view has no name of its own.
        parent.setName(name);
    }

    @Override
    public String getDisplay() {
        return parent.getDisplay();
    }

    @Override
    public void setDisplay(String display) {
        parent.setDisplay(display);
    }

    /**
     * Returns what the parent returns. This method makes no copy of the map.
     */
    @Override
    public Map<String, String> getPropertyMap() {
        return parent.getPropertyMap();
    }

    @Override
    public String getProperty(String name) {
        return parent.getProperty(name);
    }

    @Override
    public void setProperty(String name, String value) {
        parent.setProperty(name, value);
    }

    @Override
    public Locale getLocaleOrDefault() {
        return parent.getLocaleOrDefault();
    }

    @Override
    public void removeProperty(String name) {
        parent.removeProperty(name);
    }

    @Override
    public void setLocale(Locale locale) {
        parent.setLocale(locale);
    }

    /**
     * The sort order is stored on the parent. This view's offset and page size stay as they were
     * after a sort change.
     */
    @Override
    public void addSortOrder(String columnName, boolean isAscending) {
        parent.addSortOrder(columnName, isAscending);
    }

    @Override
    public void setPropertyMap(Map<String, String> map) {
        parent.setPropertyMap(map);
    }

    @Override
    public String getId() {
        return parent.getId();
    }

    /**
     * Looks the column up on the parent by name. A column set through setColumn on this view is
     * found here, because both calls reach the same parent.
     */
    @Override
    public DataColumn getColumn(String name) {
        return parent.getColumn(name);
    }

    @Override
    public void setColumn(String name, DataColumn col) {
        parent.setColumn(name, col);
    }

    @Override
    public void setId(String id) {
        parent.setId(id);
    }

    @Override
    public List<TableElement> getElementList() {
        return parent.getElementList();
    }

    @Override
    public void setColumn(int index, DataColumn col) {
        parent.setColumn(index, col);
    }

    @Override
    public void setElementList(List<TableElement> elementList) {
        parent.setElementList(elementList);
    }

    /**
     * row is an index into the parent. The page offset is not added here, so row 0 is the parent's
     * first row, not the first row of the page.
     */
    @Override
    public Object getObject(int row, String column) {
        return parent.getObject(row, column);
    }

    /**
     * row is a parent row index, as in getObject, so writing row 0 changes the parent's first row
     * whatever this view's offset is. A DataSetException from the parent is not caught here.
     */
    @Override
    public void setObject(int row, int column, Object value) throws DataSetException {
        parent.setObject(row, column, value);
    }

    @Override
    public void clearSortOrder() throws DataSetException {
        parent.clearSortOrder();
    }

    @Override
    public void setSortColumns(List<SortColumn> sortCols) {
        parent.setSortColumns(sortCols);
    }

    @Override
    public void setObject(int row, String column, Object value) throws DataSetException {
        parent.setObject(row, column, value);
    }

    @Override
    public void addElement(TableElement e) {
        parent.addElement(e);
    }

    @Override
    public void addAllGroup() {
        parent.addAllGroup();
    }

    @Override
    public TableElement getElement(String id) {
        return parent.getElement(id);
    }

    @Override
    public void addGroup(String columnName, boolean isAscending) {
        parent.addGroup(columnName, isAscending);
    }

    /**
     * Forwards the holder to the parent's copy, so whatever that method copies ends up in the
     * parent, not in a separate paged object.
     */
    public void copy(BaseMetaHolder e) {
        parent.copy(e);
    }

    /**
     * The cache key is the parent's, with no paging values mixed in, so this view and its parent
     * return the same key.
     */
    @Override
    public Object getCacheKey() {
        return parent.getCacheKey();
    }

    @Override
    public DataColumnFactory getColumnFactory() {
        return parent.getColumnFactory();
    }

    @Override
    public void setColumnFactory(DataColumnFactory columnFactory) {
        // parent is still null if this is called while the superclass constructor runs, because
        // field assignments happen only after it returns. The call then goes to this object's own
        // state instead.
        if (parent != null) {
            parent.setColumnFactory(columnFactory);
        } else {
            super.setColumnFactory(columnFactory);
        }
    }

    @Override
    public boolean getHasComplexJoins() {
        return parent.getHasComplexJoins();
    }

    @Override
    public void addGroup(String columnName, boolean isAscending, GroupDefinition.GroupOrientation orientation) {
        parent.addGroup(columnName, isAscending, orientation);
    }

    @Override
    public void setHasComplexJoins(boolean b) {
        parent.setHasComplexJoins(b);
    }

    @Override
    public boolean isSetHasComplexJoins() {
        return parent.isSetHasComplexJoins();
    }

    @Override
    public void init(com.brirenex.commons.dataset.ColumnDataSet cachedData, DataSet ds) throws DataSetException {
        parent.init(cachedData, ds);
    }

    @Override
    public boolean isIncludeAllDataIslandJoins() {
        return parent.isIncludeAllDataIslandJoins();
    }

    @Override
    public ColumnInfo addColumnInfo(String name, String type) {
        return parent.addColumnInfo(name, type);
    }

    @Override
    public int hashCode() {
        // Hashes as the parent does, so the view and its parent always share a hash code.
        return parent.hashCode();
    }

    /**
     * Visits the parent rather than this view, and v is never handed this object.
     */
    @Override
    public void accept(MetaElement.Visitor v) {
        parent.accept(v);
    }

    @Override
    public void setIncludeAllDataIslandJoins(boolean b) {
        parent.setIncludeAllDataIslandJoins(b);
    }

    @Override
    public void addLevelColumn(String name, String expr, String type) {
        parent.addLevelColumn(name, expr, type);
    }

    @Override
    public void init(WorkingDataSet orig, List<ColumnInfo> columnInfoList, List<DataColumn> dataColumnList) {
        parent.init(orig, columnInfoList, dataColumnList);
    }

    @Override
    public String getFullySpecifiedId() {
        return parent.getFullySpecifiedId();
    }

    @Override
    public boolean isSuppressCircularJoins() {
        return parent.isSuppressCircularJoins();
    }

    @Override
    public void addLevelColumn(String groupColumn, String name, String expr, String type) {
        parent.addLevelColumn(groupColumn, name, expr, type);
    }

    /**
     * Returns the parent data set's own containing element, which is not the same thing as this
     * view's parent field.
     */
    @Override
    public MetaHolder<?> getParentElement() {
        return parent.getParentElement();
    }

    @Override
    public void setParentElement(MetaHolder<?> parentElement) {
        parent.setParentElement(parentElement);
    }

    @Override
    public GroupDefinition getGroup(int gindex) {
        return parent.getGroup(gindex);
    }

    @Override
    public void setSuppressCircularJoins(boolean b) {
        parent.setSuppressCircularJoins(b);
    }

    @Override
    public GroupDefinition getGroup(String name) {
        return parent.getGroup(name);
    }

    @Override
    public boolean removeColumnInfo(String colName) {
        return parent.removeColumnInfo(colName);
    }

    @Override
    public void clearJoinedDataSetRefs() {
        parent.clearJoinedDataSetRefs();
    }

    /**
     * Replaces the parent's groups. The visitor, built once in the constructor, is not rebuilt
     * when the grouping changes.
     */
    @Override
    public void setGroupList(List<GroupDefinition> groupDefs) {
        parent.setGroupList(groupDefs);
    }

    @Override
    public WorkingDataSet deepCopy() throws Exception {
        // Returns a copy of the parent, not of this view; the offset, page size and subtotal
        // placement are not carried over.
        return parent.deepCopy();
    }

    @Override
    public List<SortColumn> getSortList() {
        return parent.getSortList();
    }

    @Override
    public ColumnInfo getColumnInfo(int index) {
        return parent.getColumnInfo(index);
    }

    @Override
    public void setSortList(List<SortColumn> sortcols) {
        parent.setSortList(sortcols);
    }

    @Override
    public ColumnInfo getColumnInfo(String colName) {
        return parent.getColumnInfo(colName);
    }

    @Override
    public boolean hasSorting() {
        return parent.hasSorting();
    }

    /**
     * Returns whatever the parent returns. The result is not wrapped in a new paged view, so
     * offset and page size do not carry over.
     */
    @Override
    public WorkingDataSet mapColumns(Map<String, String> columnMap) {
        return parent.mapColumns(columnMap);
    }

    @Override
    public boolean hasColumn(String colName) {
        return parent.hasColumn(colName);
    }

    @Override
    public List<GroupDefinition> getGroupList() {
        return parent.getGroupList();
    }

    @Override
    public int getColumnIndex(String colName) {
        return parent.getColumnIndex(colName);
    }

    @Override
    public String getFilterString() {
        return parent.getFilterString();
    }

    /**
     * Reports the parent's current flag. Once setIncludeDetailLevel has been called, this can
     * differ from the value the visitor captured in the constructor.
     */
    @Override
    public boolean isIncludeDetailLevel() {
        return parent.isIncludeDetailLevel();
    }

    @Override
    public void setFilterString(String filterString) {
        parent.setFilterString(filterString);
    }

    @Override
    public Object clone() {
        // As with deepCopy, the clone is of the parent and is not paged.
        return parent.clone();
    }

    @Override
    public List<ColumnInfo> getColumnInfoList() {
        return parent.getColumnInfoList();
    }

    @Override
    public void addFilter(Expression newFilter) {
        parent.addFilter(newFilter);
    }

    /**
     * As with mapColumns, the returned data set comes from the parent and carries no paging from
     * this view.
     */
    @Override
    public WorkingDataSet selectColumns(List<String> columnNameList) {
        return parent.selectColumns(columnNameList);
    }

    @Override
    public void setColumnInfoList(List<ColumnInfo> columnInfo) {
        // Same null guard as in setColumnFactory.
        if (parent != null) {
            parent.setColumnInfoList(columnInfo);
        } else {
            super.setColumnInfoList(columnInfo);
        }
    }

    @Override
    public void addFilter(String newFilterString) {
        parent.addFilter(newFilterString);
    }

    @Override
    public Expression getFilter() {
        return parent.getFilter();
    }

    @Override
    public void resetResultSetColumnInfo() {
        // Guarded for the same reason as setColumnFactory.
        if (parent != null) {
            parent.resetResultSetColumnInfo();
        } else {
            super.resetResultSetColumnInfo();
        }
    }

    @Override
    public DimensionDataSetImpl getDimensionDataSet() {
        return parent.getDimensionDataSet();
    }

    @Override
    public List<ColumnInfo> getResultSetColumnList() {
        return parent.getResultSetColumnList();
    }

    /**
     * Adds the column info to the parent. getColumnInfoList on this view then reflects it, because
     * both calls reach the same object.
     */
    @Override
    public void addColumnInfo(ColumnInfo info) {
        parent.addColumnInfo(info);
    }

    @Override
    public void addColumnInfo(ColumnInfo info, DataColumn col) {
        parent.addColumnInfo(info, col);
    }

    @Override
    public void clearFilter() {
        parent.clearFilter();
    }

    @Override
    public GenericDataSet getJoiningDataSet() {
        return parent.getJoiningDataSet();
    }

    @Override
    public Set<String> getColumnNames() {
        return parent.getColumnNames();
    }

    @Override
    public void setJoiningDataSet(GenericDataSet parentDataset) {
        parent.setJoiningDataSet(parentDataset);
    }

    @Override
    public HierarchyAwareDataColumn getGeneratedColumn(String exprString, String typeStr) {
        return parent.getGeneratedColumn(exprString, typeStr);
    }

    @Override
    public JoinOptions getJoinOptions() {
        return parent.getJoinOptions();
    }

    @Override
    public void setJoinOptions(JoinOptions j) {
        parent.setJoinOptions(j);
    }

    @Override
    public int getColumnCount() {
        return parent.getColumnCount();
    }

    @Override
    public JoinInfo getJoinInfo() {
        return parent.getJoinInfo();
    }

    /**
     * Same key as the parent, as with getCacheKey. The paging values never change it.
     */
    @Override
    public String getDatasetKey() {
        return parent.getDatasetKey();
    }

    @Override
    public void setJoinInfo(JoinInfo joinInfo) {
        parent.setJoinInfo(joinInfo);
    }

    /**
     * Only the parent fills the key. This view writes nothing about its offset or page size into
     * it.
     */
    @Override
    public void populateKey(CachedDatasetKey cachedDatasetKey) {
        parent.populateKey(cachedDatasetKey);
    }

    @Override
    public List<String> getColumnKeys() {
        return parent.getColumnKeys();
    }

    @Override
    public void joinDataSet(GenericDataSet joinedDataset) {
        parent.joinDataSet(joinedDataset);
    }

    @Override
    public DataColumn getColumn(int index) {
        return parent.getColumn(index);
    }

    /**
     * The parent's row limit, which is separate from pageSize. The page size is reported by
     * getPageSizes, not by this method.
     */
    @Override
    public int getMaxRows() {
        return parent.getMaxRows();
    }

    @Override
    public String getCacheId() {
        return parent.getCacheId();
    }

    @Override
    public String getDiscriminatorColumnName() {
        return parent.getDiscriminatorColumnName();
    }

    @Override
    public void setDiscriminatorColumnName(String discriminatorColumnName) {
        parent.setDiscriminatorColumnName(discriminatorColumnName);
    }

    @Override
    public Collator getCollator() {
        return parent.getCollator();
    }

    @Override
    public int getFullRowCount() {
        // Both this count and getRowCount are the parent's; neither is limited by the offset or
        // page size.
        return parent.getFullRowCount();
    }

    @Override
    public int getRowCount() {
        return parent.getRowCount();
    }

    @Override
    public List<LevelDefinition> getLevelList() {
        return parent.getLevelList();
    }

    /**
     * Also indexed by parent row, without the page offset.
     */
    @Override
    public Object getObject(int row, int column) {
        return parent.getObject(row, column);
    }

    @Override
    public DataSetCacheOptions getCacheOptions() {
        return parent.getCacheOptions();
    }

    @Override
    public List<ColumnInfo> getColumnListFromElements() {
        return parent.getColumnListFromElements();
    }

    @Override
    public List<GenericDataSet> getJoinedDataSetList() {
        return parent.getJoinedDataSetList();
    }

    @Override
    public void setJoinedDataSetList(List<GenericDataSet> joinedDataSets) {
        parent.setJoinedDataSetList(joinedDataSets);
    }

    @Override
    public List<Join> getJoinList() {
        return parent.getJoinList();
    }

    @Override
    public boolean equals(Object o) {
        // Delegates the comparison to the parent, so the paging settings never take part in
        // equality.
        return parent.equals(o);
    }

    @Override
    public void setFilter(Expression filter) {
        parent.setFilter(filter);
    }

    @Override
    public void setJoinList(List<Join> l) {
        parent.setJoinList(l);
    }

    @Override
    public String printJoinList(boolean numbered) {
        return parent.printJoinList(numbered);
    }

    @Override
    public String printJoinedDataSetList(boolean numbered) {
        return parent.printJoinedDataSetList(numbered);
    }

    @Override
    public List<TableRef> getTableRefList() {
        return parent.getTableRefList();
    }

    @Override
    public void setTableRefList(List<TableRef> l) {
        parent.setTableRefList(l);
    }

    @Override
    public List<TableRef> getAlwaysIncludeTableRefList() {
        return parent.getAlwaysIncludeTableRefList();
    }

    @Override
    public List<Join> getMinimumQueryJoins() {
        return parent.getMinimumQueryJoins();
    }

    @Override
    public void setMinimumQueryJoins(List<Join> qj) {
        parent.setMinimumQueryJoins(qj);
    }

    @Override
    public GenericDataSet getJoinedDataSet(String name) {
        return parent.getJoinedDataSet(name);
    }

    @Override
    public GenericDataSet getDataSetByAlias(String alias) {
        return parent.getDataSetByAlias(alias);
    }

    @Override
    public Set<GenericDataSet> getConnectedDatasets() {
        return parent.getConnectedDatasets();
    }

    @Override
    public Set<GenericDataSet> getConnectedDatasets(String alias) {
        return parent.getConnectedDatasets(alias);
    }

    @Override
    public Set<String> getOtherSideOfJoins() {
        return parent.getOtherSideOfJoins();
    }

    @Override
    public void setSource(GenericDataSet source) {
        parent.setSource(source);
    }

    /**
     * Tree nodes come from the parent; paging is not applied to them.
     */
    @Override
    public TreeNode getTreeNode() {
        return parent.getTreeNode();
    }

    @Override
    public GenericDataSet getSource() {
        return parent.getSource();
    }

    /**
     * The root set is passed on unchanged. Its indices are not shifted by this view's offset.
     */
    @Override
    public TreeNode getTreeNode(IntSet rootBitSet) {
        return parent.getTreeNode(rootBitSet);
    }

    @Override
    public String getAlias() {
        return parent.getAlias();
    }

    @Override
    public void setParameterValues(Map<String, Object> parameterValues) {
        parent.setParameterValues(parameterValues);
    }

    @Override
    public Map<String, Object> getParameterValues() {
        return parent.getParameterValues();
    }

    /**
     * start is passed as given and is not shifted by this view's offset.
     */
    @Override
    public TreeNode getTreeNode(int start) {
        return parent.getTreeNode(start);
    }

    /**
     * i goes to the parent's mapping unchanged. The page offset is not added, in line with
     * getObject.
     */
    @Override
    public int mapRow(int i) {
        return parent.mapRow(i);
    }

    /**
     * Replaces the parent's filter set. The factory keeps its offset and page size, which are not
     * recomputed from the new filter.
     */
    @Override
    public void setFilterBitSet(IntSet filterBitSet) {
        parent.setFilterBitSet(filterBitSet);
    }

    @Override
    public Object getObject(TreeNode parentNode, int row, ColumnInfo ci) {
        return parent.getObject(parentNode, row, ci);
    }

    /**
     * Aggregates at a row and column node come from the parent, with the nodes as given. The page
     * window does not narrow them.
     */
    @Override
    public Object getAggregateValue(String exprString, String type, TreeNode rowNode, TreeNode columnNode) {
        return parent.getAggregateValue(exprString, type, rowNode, columnNode);
    }

    @Override
    public Object getAggregateValue(String exprString, String type, TreeNode node) {
        return parent.getAggregateValue(exprString, type, node);
    }

    @Override
    public DataSetIterator getSubsetIterator(BitSet indexSet) {
        // The subset iterator comes straight from the parent and is not paged by this view's
        // factory.
        return parent.getSubsetIterator(indexSet);
    }

    @Override
    public void setMaxRows(int maxRows) {
        // Changes the parent's row limit, which is separate from this view's page size.
        parent.setMaxRows(maxRows);
    }

    @Override
    public void setIncludeDetailLevel(boolean include) {
        parent.setIncludeDetailLevel(include);
    }

    @Override
    public void setApplyMaxRowsToAggregates(boolean applyMaxRowsToAggregates) {
        parent.setApplyMaxRowsToAggregates(applyMaxRowsToAggregates);
    }

    @Override
    public boolean isApplyMaxRowsToAggregates() {
        return parent.isApplyMaxRowsToAggregates();
    }

    @Override
    public boolean isDisplayNullAsZeroForAggregateValue() {
        return parent.isDisplayNullAsZeroForAggregateValue();
    }

    @Override
    public void setDisplayNullAsZeroForAggregateValue(boolean displayNullAsZeroForAggregateValue) {
        parent.setDisplayNullAsZeroForAggregateValue(displayNullAsZeroForAggregateValue);
    }

    @Override
    public IntSet getFilterBitSet() {
        return parent.getFilterBitSet();
    }

    @Override
    public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
        parent.setExpressionEvaluator(expressionEvaluator);
    }

    @Override
    public ExpressionEvaluator getExpressionEvaluator() {
        return parent.getExpressionEvaluator();
    }

    @Override
    public void setWorkingDataSetFactory(WorkingDataSetFactory workingDataSetFactory) {
        parent.setWorkingDataSetFactory(workingDataSetFactory);
    }

    @Override
    public WorkingDataSetFactory getWorkingDataSetFactory() {
        return parent.getWorkingDataSetFactory();
    }

    @Override
    public void setColumnGeneratorBean(String columnGeneratorBean) {
        parent.setColumnGeneratorBean(columnGeneratorBean);
    }

    @Override
    public String getColumnGeneratorBean() {
        return parent.getColumnGeneratorBean();
    }

    @Override
    public void setCategorizerFactory(CategorizerFactory categorizerFactory) {
        parent.setCategorizerFactory(categorizerFactory);
    }

    @Override
    public CategorizerFactory getCategorizerFactory() {
        return parent.getCategorizerFactory();
    }

    /**
     * Returns the parent's text and adds nothing of this view's offset or page size.
     */
    @Override
    public String toString() {
        return parent.toString();
    }

    @Override
    public boolean isRowLimitExceeded() {
        return parent.isRowLimitExceeded();
    }

    @Override
    public void setRowLimitExceeded(boolean rowLimitExceeded) {
        parent.setRowLimitExceeded(rowLimitExceeded);
    }

    /**
     * Acts on the parent's aggregate cache. Being public, it can be called again after
     * construction.
     */
    public void flushAggregateColumn() {
        // Runs last in the constructor, after all four fields are set. Each later call flushes the
        // parent's cache again, and the aggregate getters above read from that same parent.
        parent.flushAggregateCache();
    }
}
