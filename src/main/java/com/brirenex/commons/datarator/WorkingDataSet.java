/*
 * WorkingDataSet wraps a cached column data set and exposes a filtered, sorted and row-limited
 * view of its rows, plus generated aggregate columns and a tree of row groups. Row state is lazy:
 * setters for filter, sort, max rows and detail level call recalcRows, which marks the rows stale,
 * and the next read (getRowCount, getObject, getFilterBitSet, getRowIndex) runs applyFilterSortMax
 * to rebuild sortedRowList and filterBitSet. Calculated columns come from getGeneratedColumn and
 * are cached per instance in calcColumns or, when the execution query has date/time aggregates, in
 * a shared cache keyed by query and cache id. getTreeNode builds a dimension data set with one
 * dimension per level over the filtered rows and caches its row axis node. The factory, evaluator,
 * categorizer factory and cache store are set from outside before use, and init binds the
 * evaluator to this set.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.ColumnGenerator;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.HierarchicalDataSet;
import com.brirenex.commons.dataset.LevelDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.dimengine.ColumnBasedDimensionImpl;
import com.brirenex.commons.dimengine.DataDiscriminator;
import com.brirenex.commons.dimengine.Dimension;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.HierarchyAwareDataColumn;
import com.brirenex.commons.dimengine.MultiDimensionImpl;
import com.brirenex.commons.dimengine.NullDimension;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.commons.intset.MutableIntSet;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.Query;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a cached source Data set that can be filtered, sorted, and further aggregated within itself
 */

public class WorkingDataSet extends ColumnDataSetImpl implements HierarchicalDataSet, Serializable {
	private static Logger log = LogManager.getLogger(WorkingDataSet.class);

	
	/**
	 * Cached-data row indexes that pass the filter. When rows are truncated and
	 * applyMaxRowsToAggregates is true, it holds only the kept rows, so aggregates and the tree
	 * cover just those rows.
	 */
	protected IntSet filterBitSet;
	/**
	 * Maps each visible row position to a cached-data row index, in sort order, after truncation
	 * to max rows.
	 */
	private List<Integer> sortedRowList;
	/**
	 * Built lazily from the locale by getCollator and used to compare String sort columns.
	 */
	private transient Collator collator;
	private com.brirenex.commons.dataset.ColumnDataSet cachedData;
	private String cacheId;
	/**
	 * Row count of the cached data, captured at init. The filter and the row ordering scan indexes
	 * 0 to fullRowCount-1.
	 */
	private int fullRowCount = 1;
	private transient ColumnGenerator columnGenerator;
	private transient ExpressionEvaluator expressionEvaluator;
	private transient WorkingDataSetFactory workingDataSetFactory;
	/**
	 * Per-instance cache of generated columns, keyed "type:expression". It is used only when the
	 * query has no date/time aggregate.
	 */
	private Map<String, HierarchyAwareDataColumn> calcColumns = new HashMap<String, HierarchyAwareDataColumn>();
	/**
	 * False means sortedRowList and filterBitSet are stale and will be rebuilt on the next read.
	 */
	private boolean rowsInitted = false;
	private boolean applyMaxRowsToAggregates = true;
	private boolean displayNullAsZeroForAggregateValue = false;
	/**
	 * Cached root of the row axis tree. recalcRows clears it, except for queries with date/time
	 * aggregates.
	 */
	private TreeNode treeNode;
	private String columnGeneratorBean;
	private transient CategorizerFactory categorizerFactory;

	/**
	 * Top-level group view built once by getTopLevelDataSet and then reused.
	 */
	protected GroupDataSet levelDataSet;
	
	private boolean rowLimitExceeded = false;
	/**
	 * Shared store of generated columns, used instead of calcColumns when the execution query
	 * contains a date/time aggregate.
	 */
	private transient AggregateColumnCache aggregateColumnCacheStore;

	private Query executionQuery;
	
	public WorkingDataSet() {
		super(null);
	}
	
	/**
	 * Every public init calls this first, so variables the evaluator resolves refer to this data
	 * set's columns.
	 */
	private void init(){
		if (expressionEvaluator instanceof DataSetExpressionEvaluator){
			((DataSetExpressionEvaluator)expressionEvaluator).setDataSet(this);
		}
	}

	/**
	 * Only columns of ds that also exist in cachedData are added, each with a cloned ColumnInfo.
	 * Columns of ds that are missing from the cache are skipped without error. cacheId is set only
	 * when cachedData is a CachedData.
	 */
	public void init(com.brirenex.commons.dataset.ColumnDataSet cachedData, DataSet ds) throws DataSetException {
		init();

		
		this.cachedData = cachedData;
		if (cachedData instanceof CachedData)
		{
			this.cacheId = this.cachedData.getId();
			log.debug("Working Data Set INIT..... "+ this.cacheId);
		}

		fullRowCount = cachedData.getRowCount();
		
		if (ds != null){
			for (ColumnInfo col:ds.getColumnInfoList()){
				if (cachedData.hasColumn(col.getName())){
					addColumnInfo((ColumnInfo) col.clone(), cachedData.getColumn(col.getName()));
				}
			}
		}	
	}
	
	/**
	 * The query is stored before delegating, and the delegate does not overwrite it.
	 */
	public void init(com.brirenex.commons.dataset.ColumnDataSet cachedData, DataSet ds, Query executionQuery) throws DataSetException {
		this.executionQuery=executionQuery;
		init(cachedData, ds);
	}
	
	/**
	 * The copy shares the cached data and cache id of orig. A null columnInfoList means orig's own
	 * column lists are reused. Otherwise both lists must be parallel and of equal length, because
	 * they are read by the same index.
	 */
	public void init(WorkingDataSet orig, List<ColumnInfo> columnInfoList, List<DataColumn> dataColumnList){
		init();
		
		this.cacheId = orig.cacheId;

		this.cachedData = orig.cachedData;
		this.fullRowCount = orig.fullRowCount;
		setDisplayNullAsZeroForAggregateValue(orig.isDisplayNullAsZeroForAggregateValue());
		

		if (columnInfoList == null){
			columnInfoList = orig.getColumnInfoList();
			dataColumnList = orig.getColumnList();
		}


		for (int i=0; i<columnInfoList.size(); ++i){
			addColumnInfo(columnInfoList.get(i), dataColumnList.get(i));
		}
		


		// Evaluator variables of orig carry over, except DataSetColumnVariable instances.
		for (com.brirenex.commons.dataset.expr.Variable var:orig.getExpressionEvaluator().getVariables().values()){
			if (!(var instanceof DataSetColumnVariable)){
				getExpressionEvaluator().setVariable(var);
			}
		}

		// setFilter marks the rows stale, so the copy recomputes its row order on its first read.
		setFilter(orig.getFilter());

		// The sort list is copied into a new ArrayList before it is handed over.
		setSortColumns(new ArrayList<SortColumn>(orig.getSortList()));
		
		
		this.executionQuery = orig.getExecutionQuery();
		this.rowLimitExceeded = orig.isRowLimitExceeded();
	
	}
	
	/**
	 * getColumn(i) generates any calculated column that is still missing before it is cloned, so
	 * the copy gets concrete column objects. The ColumnInfo list itself is passed on as it is.
	 */
	public WorkingDataSet deepCopy() throws Exception {
		List<DataColumn> clonedDCs = new ArrayList<DataColumn>();
		for(int i=0; i<getColumnInfoList().size(); i++){
			clonedDCs.add(getColumnFactory().clone(getColumn(i)));
		}
		return workingDataSetFactory.getWorkingDataSet(this, getColumnInfoList(), clonedDCs);					 		

	}
	
	/**
	 * 
	 * @param columnMap a map of new column name to existing column name
	 */
	public WorkingDataSet mapColumns(Map<String, String> columnMap){
		List<ColumnInfo> columnInfoList = new ArrayList<ColumnInfo>();
		List<DataColumn> columnList = new ArrayList<DataColumn>();
		
		// prepopulate the map
		columnMap = new HashMap(columnMap);
		// An identity entry is added for every existing column. A key in columnMap that equals an
		// existing column name is therefore overwritten by its identity mapping.
		for(ColumnInfo c:getColumnInfoList()){
			columnMap.put(c.getName(), c.getName());
		}

		// now all of the original columns are mapped from themselves, plus the additional entries of columnMap
		for (String fromCol:columnMap.keySet()){
			String toCol = columnMap.get(fromCol);
			if (toCol != null && hasColumn(toCol)){
				// make a copy of the ColumnInfo with the new name and the right expression
				ColumnInfo toInfo = (ColumnInfo) getColumnInfo(toCol).clone();
				toInfo.setName(fromCol);
				columnInfoList.add(toInfo);
				columnList.add(getColumn(toCol));
			}
		}
		WorkingDataSet newwds = workingDataSetFactory.getWorkingDataSet(this, columnInfoList, columnList);
		// Unlike the copying init, this also copies column variables.
		for (Variable v:getExpressionEvaluator().getVariables().values()){
			newwds.getExpressionEvaluator().setVariable(v);
		}
		
		return newwds;
	}

	public WorkingDataSet selectColumns(List<String> columnNameList){
		List<ColumnInfo> columnInfoList = new ArrayList<ColumnInfo>();
		List<DataColumn> columnList = new ArrayList<DataColumn>();
		
		// A name listed twice adds the column twice. Each entry gets a cloned ColumnInfo but
		// shares the same data column.
		for (String colName:columnNameList){
			ColumnInfo newCol = (ColumnInfo) getColumnInfo(colName).clone();
			columnInfoList.add(newCol);
			columnList.add(getColumn(colName));
		}
		WorkingDataSet newwds = workingDataSetFactory.getWorkingDataSet(this, columnInfoList, columnList);
		
		for (Variable v:getExpressionEvaluator().getVariables().values()){
			newwds.getExpressionEvaluator().setVariable(v);
		}
		
		return newwds;
	}

	public DimensionDataSetImpl getDimensionDataSet(){
		return (DimensionDataSetImpl) workingDataSetFactory.getDimensionDataSet(this);
	}
	
	public void addColumnInfo(ColumnInfo info) {
		addColumnInfo(info, null);
	}

	public void addColumnInfo(ColumnInfo info, DataColumn col) {
		// A calculated column may be added without data. getColumn generates it on first access.
		if (col==null && !info.isCalculated()){
			throw new IllegalArgumentException("Tried to add column '"+info.getName()+"' which is not in the cached dataset");
		}

		super.addColumnInfo(info, col);
	}

	/**
	 * Return a column object that provides aggregate values (aggregated within all of the data in this dataset)
	 * @param typeStr name of concrete java.lang.Class that would be returned from column.get(rowIndex)
	 */

	public HierarchyAwareDataColumn getGeneratedColumn(String exprString, String typeStr) {
		return getGeneratedColumn(exprString, typeStr, null);
	}

	public void flushAggregateCache() {
		log.debug("FlushAggregateCache is no longer in use.  We should let the cache manager to evict the cache");
	}

	/**
	 * Return a column object that provides aggregate values
	 *
	 * @param typeStr          name of concrete java.lang.Class that would be returned from column.get(rowIndex)
	 * @param columnKey base column name for the aggregate calculation 
	 */
	public HierarchyAwareDataColumn getGeneratedColumn(String exprString, String typeStr, String columnKey) {

		// The generator is looked up lazily by bean name and shares this data set's evaluator.
		if (columnGenerator == null) {
			columnGenerator = workingDataSetFactory.getColumnGenerator(columnGeneratorBean);
			columnGenerator.setExpressionEvaluator(expressionEvaluator);
		}

		// The type is part of the key, so the same expression requested with two types yields two
		// columns.
		String key = typeStr + ":" + exprString;
		HierarchyAwareDataColumn col;

		// with date and time aggregation the generated columns are shared per query through the aggregate column cache
		if (executionQuery!=null && executionQuery.containsDateTimeAggregate()) {
			CalcColumnsObject cols = null;
			QueryKey q = new QueryKey(executionQuery.getKey(), cacheId);

			cols = aggregateColumnCacheStore.getColumns(q);
			if (cols == null) {
				cols = new CalcColumnsObject();
				cols.setCacheID(cacheId);
				aggregateColumnCacheStore.putColumns(q, cols);
			}

			col = cols.getCol(key);
			if (col == null) {
				col = generateColumn(exprString, typeStr);
			}
			// The column is stored back even when it was found, so the holder always contains it
			// under this key.
			cols.putCol(key, col);

			col.setColumnKey(columnKey);
			// Gives this column the aggregate column of any other cached column with the same
			// non-null column key.
			copyAggregateData(col, cols.getCols());

		} else {
			// Per-instance path: each key is generated once and reused until this object is
			// discarded.
			col = calcColumns.get(key);
			if (col == null) {
				col = generateColumn(exprString, typeStr);
				calcColumns.put(key, col);
			}
			col.setColumnKey(columnKey);
		}

		return col;
	}

	/**
	 * A bare, non-negated variable just returns the existing column of that name, since
	 * aggregating a group column yields the group value. Any other expression is built by the
	 * generator with the class named by typeStr. Any failure is rethrown as a RuntimeException
	 * naming the expression.
	 */
	private HierarchyAwareDataColumn generateColumn(String exprString, String typeStr) {
		try {
			Expression expr = getExpressionEvaluator().parseExpression(exprString);
			HierarchyAwareDataColumn col;
			if (expr instanceof Variable && !((Variable) expr).isNot()) {
				// we're aggregating a column of a group.  The value is just going to be the group value
				col = (HierarchyAwareDataColumn) super.getColumn(((Variable) expr).getFullName(Variable.QuoteType.NONE));
			} else {
				Class<? extends Object> type = (Class<? extends Object>) Class.forName(typeStr);
				col = columnGenerator.getColumn(this, expr, type);
			}
			return col;
		} catch (Exception e) {
			throw new RuntimeException("exception getting agg column for expression '" + exprString + "'", e);
		}
	}

	/**
	 * The column itself is skipped. For every other entry with an equal non-null column key, its
	 * aggregate column is copied in, so the last match in map order wins.
	 */
	private void copyAggregateData(HierarchyAwareDataColumn col, Map<String, HierarchyAwareDataColumn> cols) {
		Iterator entries = cols.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			HierarchyAwareDataColumn value = (HierarchyAwareDataColumn) entry.getValue();
			if (col.equals(value))
				continue;

			if (col.getColumnKey() != null && value.getColumnKey() != null && col.getColumnKey().equals(value.getColumnKey()))
				col.setAggregateColumn(value.getAggregateColumn());

		}
	}

	/**
	 * A null slot marks a calculated column that is not yet generated. It is built from its
	 * expression, type and base field and then stored, so later calls return it directly. A null
	 * slot without an expression throws.
	 */
	public DataColumn getColumn(int index){
		DataColumn col = super.getColumn(index);
		if (col == null){
			ColumnInfo c = getColumnInfo(index);
			if (c.getExpression() == null){
				throw new IllegalArgumentException("no expression to created calculated column for column: "+c.toString());
			}
			col = getGeneratedColumn(c.getExpression(), c.getType(), c.getBaseFieldName());
			setColumn(index, col);
		}
		return col;
	}

	public String getCacheId() {
		return cacheId;
	}

	protected void sortingChanged() {
		recalcRows();
	}

	/**
	 * Only marks state stale. Nothing is recomputed until the next read calls applyFilterSortMax.
	 */
	private void recalcRows() {
		rowsInitted = false;
		// when we setting new filter/ max rows etc then aggregated cache must get invalidated.
		if(executionQuery == null || !executionQuery.containsDateTimeAggregate()){
			treeNode = null; // rebuild treeNode upon next treeNode request
		}
	}

	/**
	 * Maps a visible position to a cached-data row. A position at or beyond getRowCount throws
	 * from List.get.
	 */
	protected int getRowIndex(int index) {
		applyFilterSortMax();
		return sortedRowList.get(index).intValue();
	}

	public Collator getCollator() {
		if (collator == null) {
			collator = Collator.getInstance(getLocaleOrDefault());
		}
		return collator;
	}

	public int getFullRowCount() {
		return fullRowCount;
	}

	public int getRowCount() {
		applyFilterSortMax();
		return sortedRowList.size();
	}

	/**
	 * An out-of-range row returns null rather than throwing. The value is read against the tree
	 * root, so hierarchy-aware columns can compute group aggregates.
	 */
	public Object getObject(int row, int column) {
		applyFilterSortMax();

		if (row < 0 || row >= getRowCount())
			return null;
		return getObject(getTreeNode(), row, getColumnInfo(column));
	}

	public DataSetIterator getIterator() {
		return getIterator(new DefaultDatasetIteratorFactory());
	}

	public DataSetIterator getTopLevelIterator() {
		return getTopLevelIterator(new DefaultDatasetIteratorFactory(),new PreOrderDFTDatasetIndexingVisitor(isIncludeDetailLevel()));
	}
	
	/*
	 * Return an iterator of the top-level GroupDataSet, or of this dataset if there is none
	 */
	public DataSetIterator getTopLevelIterator(DatasetIteratorFactory iteratorFactory, MultiLevelDatasetVisitor multiLevelDatasetVisitor){
		GroupDataSet topDS =getTopLevelDataSet(multiLevelDatasetVisitor);

		if(topDS!=null) 
			return iteratorFactory.createIterator(topDS);
		
		return  getIterator(iteratorFactory);
	
	}
    
	public DataSetIterator getIterator(DatasetIteratorFactory iteratorFactory) {
		applyFilterSortMax();
		return iteratorFactory.createIterator(this);
	}

	/**
	 * Returns GroupDataSet if hierarchical levels or groups are defined
	 * otherwise null
	 * @return GroupDataSet
	 */
	public GroupDataSet getTopLevelDataSet(MultiLevelDatasetVisitor multiLevelDatasetVisitor){	
		// Levels take precedence. With only groups, all named group columns form a single level.
		// The result is built once and kept, and it stays null when neither levels nor named
		// groups exist.
		if(levelDataSet==null){
			applyFilterSortMax();
			if(getLevelList().size()>0)
				levelDataSet = new GroupDataSet(this,getLevel(0),getDiscriminatorKeyForNonAggregatedField(), multiLevelDatasetVisitor);
			else if(hasGrouping()){
				List<String> groups = new ArrayList<String>(); 
				for(GroupDefinition g:getGroupList()){
					if(g.getColumnName()!=null) groups.add(g.getColumnName());
				}
				if(groups.size()>0){
					LevelDefinition allGroupLevel = new LevelDefinition(this, groups);
					levelDataSet = new GroupDataSet(this, allGroupLevel,getDiscriminatorKeyForNonAggregatedField(), multiLevelDatasetVisitor);
				}
					
			}
		}
		return levelDataSet;
	}

	public boolean equals(Object o) {
		if (!(o instanceof WorkingDataSet)) return false;
		WorkingDataSet wds = (WorkingDataSet) o;
		return super.equals(wds) && java.util.Objects.equals(cacheId, wds.cacheId);
	}

	public void setFilter(Expression filter) {
		super.setFilter(filter);
		recalcRows();
	}

	/**
	 * Steps: filter into a bit set, list passing rows in index order, sort, then truncate to max
	 * rows. Example: with 10 rows, a filter passing rows 1, 3, 4, 7 and 8, and maxRows 3 with the
	 * detail level included, the first three sorted rows are kept and max rows is set to 3.
	 */
	private void applyFilterSortMax() {

		if (rowsInitted)
			return;

		int maxRows = getMaxRows();

		// apply any filter expression to see which result rows will be included
		IntSet newFilterBitSet = getIntSetFactory().all();
		
		if (getFilter() != null) {
			MutableIntSet buildFilterBitSet = getIntSetFactory().emptyMutable();
			long start = System.currentTimeMillis();
			// The filter is generated as a Boolean column over all cached rows. A null result
			// counts as false, and only the first null is logged.
			DataColumn filterColumn = getGeneratedColumn(getFilterString(), Boolean.class.getName());
			long gotColumn = System.currentTimeMillis();
			if (log.isDebugEnabled()){
				log.debug("getGeneratedColumn took " + (gotColumn - start) + " ms");
			}
			boolean shutup = false;
			for (int row = 0; row < getFullRowCount(); ++row) {
				Object filterResult = filterColumn.get(row);
				if (filterResult == null && !shutup){
					log.warn("filter " + getFilterString() + " returned null");
					shutup= true;
				}
				buildFilterBitSet.set(row, (filterResult == null) ? false : ((Boolean) filterResult).booleanValue());
			}
			long done = System.currentTimeMillis();
			
			if (log.isDebugEnabled()){
				log.debug("filter took " + (done - gotColumn) + " ms on " + getFullRowCount() + " rows");
			}
			newFilterBitSet = buildFilterBitSet.toImmutable();
		}

		List<Integer> newOrder = new ArrayList<Integer>();
		// Rows are listed in ascending index order. Collections.sort is stable, so rows that
		// compare equal keep their cached order.
		for (int i = 0; i < getFullRowCount(); ++i) {
			if (newFilterBitSet.get(i)) {
				newOrder.add(i);
			}
		}
		sortRowList(getSortList(), newOrder, newFilterBitSet);
		if (newOrder.size() > maxRows) {
			// Without the detail level, the limit counts distinct groups, not rows.
			if (!isIncludeDetailLevel()) {
				maxRows = calculateRowSizeThatContainsNFirstUniqueRows(maxRows, newOrder);
			}
			newOrder = newOrder.subList(0, maxRows);

			// This override calls recalcRows, which clears rowsInitted, so rowsInitted must be set
			// true only after this call.
			setMaxRows(newOrder.size());
			if (applyMaxRowsToAggregates) {

				MutableIntSet buildFilterBitSet = getIntSetFactory().emptyMutable();
				for(int i:newOrder) {
					buildFilterBitSet.set(i);
				}
				newFilterBitSet = buildFilterBitSet;
			}
		}
		sortedRowList = newOrder;
		this.filterBitSet = newFilterBitSet;
		rowsInitted = true;
	}

	/**
	 * Counts rows until the first uniqueRowsLimit groups end. Example: group values a, a, b, b, c
	 * with limit 2 return 4. A row whose discriminator differs from the non-aggregated key is
	 * counted but never starts a group. Each row is compared with the previous one only, so the
	 * rows must already be sorted by group. With no group columns, it returns getMaxRows().
	 */
	int calculateRowSizeThatContainsNFirstUniqueRows(int uniqueRowsLimit, List<Integer> orderedRowIndexes) {
		List<DataColumn> groupColumns = getAllGroupColumns();
		if (groupColumns.isEmpty()) {
			return getMaxRows();
		}
		List<Object> uniqueRow = null;
		int uniqueRowCount = 0;
		int rowCount = 0;

		boolean hasDiscriminatorColumn = getColumnInfo(getDiscriminatorColumnName()) != null;

		for (int orderedRowIndex : orderedRowIndexes) {
			if (hasDiscriminatorColumn) {
				DataColumn discriminatorColumn = getColumn(getDiscriminatorColumnName());
				if (!discriminatorColumn.get(orderedRowIndex).equals(getDiscriminatorKeyForNonAggregatedField())) {
					rowCount++;
					continue;
				}
			}

			List<Object> currentRow = groupColumns.stream().map(column -> column.get(orderedRowIndex)).collect(Collectors.toList());

			if (!currentRow.equals(uniqueRow)) {
				uniqueRowCount++;
				uniqueRow = currentRow;
			}

			if (uniqueRowCount > uniqueRowsLimit) {
				return rowCount;
			}
			rowCount++;
		}
		return orderedRowIndexes.size();
	}

	/**
	 * Group field columns of all levels, in level order then field order.
	 */
	private List<DataColumn> getAllGroupColumns() {
		return getLevelList()
				.stream()
				.flatMap(level -> level.getGroupFieldNames().stream())
				.map(this::getColumn)
				.collect(Collectors.toList());
	}

	/**
	 * Columns computed per tree node are first materialized into a per-row value column by walking
	 * the lowest-level nodes. String columns compare with the locale collator. The comparator
	 * tries columns in order, negates the result for descending ones, and the first non-zero
	 * result decides.
	 */
	private void sortRowList(final List<SortColumn> groupAndSort, List<Integer> rowList, IntSet newFilterBitSet) {
		if (groupAndSort.isEmpty())
			return;

		List<DataColumn> sortCols = new ArrayList<DataColumn>();
		for(final SortColumn ss : groupAndSort){
			HierarchyAwareDataColumn col = (HierarchyAwareDataColumn) getColumn(ss.getColumnName());
			ColumnInfo colInfo = getColumnInfo(ss.getColumnName());
			if (col.isTreeNodeCalculation()){
				// This builds and caches the tree over the new filter set before that set is
				// stored in filterBitSet.
				TreeNode root = getTreeNode(newFilterBitSet);
				Iterator<TreeNode> tni = root.iterateLowestLevel();
				try
				{
					DataColumn valueColumn = getColumnFactory().create(colInfo.getType());
					while(tni.hasNext())
					{
						TreeNode tn = tni.next();
						IntSet tnSet = tn.getSet();
						Iterator<Integer> it = tnSet.iterator(getFullRowCount());
						while(it.hasNext())
						{
							int row = it.next();
							valueColumn.set(row, col.get(tn, row));
			
						}
					}
					sortCols.add(valueColumn);
				}
				catch(DataSetException e)
				{
					throw new RuntimeException("unexpected exception getting column of type " + colInfo.getType(),e);
				}
			} else {
				if (col.getType().equals(String.class)){
					sortCols.add(col.withComparator(getCollator()));
				} else {
					sortCols.add(col);
				}
			}
		}
		Collections.sort(rowList, new Comparator<Integer>() {

			public int compare(Integer i1, Integer i2) {
				int result = 0;
				for(int sc=0; sc<sortCols.size(); ++sc){
					DataColumn col = sortCols.get(sc);

					result = col.compare(i1, i2);
					if (result == 0){
						continue;
					}
					SortColumn s = groupAndSort.get(sc);
					if (!s.isAscending()){
						result = -result;
					}
					break;
				}
				return result;
			}
		});
	}

	public TreeNode getTreeNode() {
		// getFilterBitSet runs applyFilterSortMax first, so the tree is built over current rows.
		return getTreeNode(getFilterBitSet());
	}

	/**
	 * A null set means all rows. Once built, the cached tree is returned whatever set is passed.
	 * Levels with no group fields add no dimension.
	 */
	public TreeNode getTreeNode(IntSet rootBitSet) {
		if (rootBitSet == null)	{
			rootBitSet = getIntSetFactory().all();
		}

		if (treeNode == null) {
			DimensionDataSetImpl dds = getDimensionDataSet();
			dds.setFilterBitSet(rootBitSet);

			for(LevelDefinition level:getLevelList()){
				if (level.getGroupFieldNames().size() > 0) {
					dds.addDimension(AxisName.ROWS, getDimensionForLevel(level, dds));
				}
				
			}
			treeNode = dds.getRowAxisNode();
		}
		return treeNode;
	}

	/**
	 * One field gives a plain dimension. Several fields give a MultiDimensionImpl led by a
	 * NullDimension, with each field's dimension expanded, without an "all" member, and capped by
	 * this data set's max rows.
	 */
	public Dimension getDimensionForLevel(LevelDefinition level, DimensionDataSetImpl dds){
        if(level.getGroupFieldNames().size()==1){
        	return getDimensionForGrouping(level.getGroupFieldNames().get(0),level.getMaxRows());
		}
        else{
			List<Dimension> dims = new ArrayList<Dimension>();
			dims.add(new NullDimension(dds));
			for(String g :level.getGroupFieldNames()){
				ColumnBasedDimensionImpl dim=getDimensionForGrouping(g,level.getMaxRows());
				dim.setExpanded(true);
				dim.setIncludeAll(false);
				dims.add(dim);
			}
			
			MultiDimensionImpl multiDim = new MultiDimensionImpl(this, dims, dds,getMaxRows());
			multiDim.setExpanded(true);
			return multiDim;
			
		}
	}
	
	/**
	 * maxMembers caps how many distinct values become members. The discriminator key is passed
	 * only to categorizers that accept it.
	 */
	public ColumnBasedDimensionImpl getDimensionForGrouping(String groupField, Integer maxMembers){
		Categorizer cat = getCategorizerFactory().getDistinctValueCategorizer();
		if (cat instanceof DataDiscriminator) {
			((DataDiscriminator)cat).setDiscriminatorKeyForNonAggregatedField(getDiscriminatorKeyForNonAggregatedField());
		}

		cat.setMaxMembers(maxMembers);
		ColumnBasedDimensionImpl dim = cat.createDimension(this, groupField);
		dim.setExpanded(true);
		return dim;

	}

	/**
	 * Counts row group fields across levels, or named groups when there are no levels. Example:
	 * levels with 2 and 1 fields give "3|0".
	 */
	private String getDiscriminatorKeyForNonAggregatedField() {
		int rowGroupCount = 0;
		if (!getLevelList().isEmpty()) {
			rowGroupCount =  getLevelList().stream().mapToInt(level -> level.getGroupFieldNames().size()).sum();
		} else {
			for (GroupDefinition g : getGroupList()) {
				if (g.getColumnName() != null) rowGroupCount++;
			}
		}
		return rowGroupCount + "|0";
	}

	/**
	 * Returns the root when it has no children or its first level has no fields. Otherwise it
	 * returns the child whose set holds the cached row at visible position start, and throws if no
	 * child has it.
	 */
	public TreeNode getTreeNode(int start) {
		TreeNode root = getTreeNode();
		if (root.getChildren().size() == 0 || (getLevelList().size()>0 && getLevel(0).getGroupFieldNames().size() == 0))
			return root;

		for (TreeNode node : root.getChildren()) {
			if (node.getSet().get(mapRow(start)))
				return node;
		}
		throw new RuntimeException("start bit " + start + " not found");
	}

	public int mapRow(int i) {
		return getRowIndex(i);
	}


	/**
	 * Marks rows as current without rebuilding sortedRowList, so applyFilterSortMax does not run
	 * until the next recalcRows.
	 */
	public void setFilterBitSet(IntSet filterBitSet) {
		this.filterBitSet = filterBitSet;
		rowsInitted=true;
	}

	/**
	 * row is a visible position, mapped to its cached-data row before the column is read.
	 */
	public Object getObject(TreeNode parentNode, int row, ColumnInfo ci) {
		HierarchyAwareDataColumn column = (HierarchyAwareDataColumn) getColumn(getColumnIndex(ci.getName()));
		return column.get(parentNode, getRowIndex(row));
	}


    public Object getAggregateValue(String exprString, String type, TreeNode rowNode, TreeNode columnNode) {
        return getGeneratedColumn(exprString, type).get(rowNode, columnNode);

    }

    /**
     * Resolves the effective aggregate field for the row and column node pair using the query's
     * date field. Passing the base field name as column key lets columns that share it share
     * aggregate data.
     */
    public Object getAggregateValue(ColumnInfo ci, TreeNode rowNode, TreeNode columnNode) throws Exception {
        BaseField aggregateField = ci.getAggregateField(rowNode, columnNode, findDateField(),getDateFieldAxis(), getIntSetFactory().empty());
        String baseField=ci.getBaseFieldName();
        return getGeneratedColumn(aggregateField.getExpression(), aggregateField.getType(),baseField).get(rowNode, columnNode);
    }

    public EffectiveAggregateColumnInfo getEffectiveColumnField(ColumnInfo ci, TreeNode rowNode, TreeNode columnNode) throws Exception
    {
    	return ci.getAggregateField(rowNode, columnNode, findDateField(),getDateFieldAxis(), getIntSetFactory().empty());
    }

	public Object getAggregateValue(String exprString, String type, TreeNode node) {
		return getGeneratedColumn(exprString, type).get(node);
	}


	public Object getAggregateValue(String exprString, String type, String baseColName,TreeNode node) {
		return getGeneratedColumn(exprString, type, baseColName).get(node);
	}

	public DataSetIterator getSubsetIterator(BitSet indexSet) {
		return new RandomAccessSubsetIterator(this, indexSet);
	}

	/**
	 * Also called from applyFilterSortMax when truncating.
	 */
	public void setMaxRows(int maxRows) {
		super.setMaxRows(maxRows);
		recalcRows();
	}

	public void setIncludeDetailLevel(boolean include) {
		super.setIncludeDetailLevel(include);
		recalcRows();
	}

	/**
	 * Changes which rows feed aggregates, so the rows are recomputed.
	 */
	public void setApplyMaxRowsToAggregates(boolean applyMaxRowsToAggregates) {
		this.applyMaxRowsToAggregates = applyMaxRowsToAggregates;
		recalcRows();
	}

	public boolean isApplyMaxRowsToAggregates() {
		return applyMaxRowsToAggregates;
	}

	public boolean isDisplayNullAsZeroForAggregateValue() {
		return displayNullAsZeroForAggregateValue;
	}

	public void setDisplayNullAsZeroForAggregateValue(boolean displayNullAsZeroForAggregateValue) {
		this.displayNullAsZeroForAggregateValue = displayNullAsZeroForAggregateValue;
	}

	/**
	 * Triggers row computation, so the set returned is never stale.
	 */
	public IntSet getFilterBitSet() {
		applyFilterSortMax();
		return this.filterBitSet;
	}

	public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	public ExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}

	public void setWorkingDataSetFactory(WorkingDataSetFactory workingDataSetFactory) {
		this.workingDataSetFactory = workingDataSetFactory;
	}

	public WorkingDataSetFactory getWorkingDataSetFactory() {
		return workingDataSetFactory;
	}

	public void setColumnGeneratorBean(String columnGeneratorBean) {
		this.columnGeneratorBean = columnGeneratorBean;
	}

	public String getColumnGeneratorBean() {
		return columnGeneratorBean;
	}

	public void setCategorizerFactory(CategorizerFactory categorizerFactory) {
		this.categorizerFactory = categorizerFactory;
	}

	public CategorizerFactory getCategorizerFactory() {
		return categorizerFactory;
	}




	public Query getExecutionQuery() {
		return executionQuery;
	}

	/**
	 * Reads the live row count of the cached data, which can differ from fullRowCount captured at
	 * init. Returns 0 before init.
	 */
	public int getCachedDataRowCount(){
		if(cachedData!=null)
			return cachedData.getRowCount();
		else return 0;
	}

	public boolean isRowLimitExceeded() {
		return rowLimitExceeded;
	}

	public void setRowLimitExceeded(boolean rowLimitExceeded) {
		this.rowLimitExceeded = rowLimitExceeded;
	}


	/**
	 * Returns the last date or timestamp field in the query's field list, or null when there is no
	 * query or no such field.
	 */
	public String findDateField() {
		int count = 0;
		String dateFieldName = null;
		if(executionQuery!=null){
			List<Field> fieldList = executionQuery.getFieldList();
			if ( fieldList != null) {
				for (Field ci : fieldList) {
					if(TypeUtil.isTimestampType(ci.getType()) || TypeUtil.isDateType(ci.getType())) {
						count++;
						dateFieldName = ci.getName();
					}
				}
			}
		}

		return dateFieldName;
	}

	@Override
	public AxisName getDateFieldAxis() {
		return null;
	}


	/**
	 * Null slots, which are calculated columns not yet generated, are skipped.
	 */
	public void resetAggregateColumns(){
		if(getColumnList()!= null){
			for (DataColumn c:getColumnList()){
				if(c!=null)
					c.resetAggregateColumn();
			}
		}
	}


	public AggregateColumnCache getAggregateColumnCacheStore() {
		return aggregateColumnCacheStore;
	}

	public void setAggregateColumnCacheStore(AggregateColumnCache aggregateColumnCacheStore) {
		this.aggregateColumnCacheStore = aggregateColumnCacheStore;
	}


	/**
	 * Calls getRowCount, so applyFilterSortMax runs if the rows are stale.
	 */
	public boolean hasRows() throws DataSetException { 
		return getRowCount()>0;
	}

	/**
	 * getTreeNode returns this node until recalcRows clears it.
	 */
	public void setTreeNode(TreeNode cachedNode){
		this.treeNode = cachedNode;
	}

	/**
	 * Makes sure a generator exists, then reads every column index so any null calculated-column
	 * slot is generated and stored.
	 */
	public void regenerateJRSGenColumns() {
		if (this.columnGenerator == null) {
			this.columnGenerator = this.workingDataSetFactory.getColumnGenerator(this.columnGeneratorBean);
			this.columnGenerator.setExpressionEvaluator(this.expressionEvaluator);
		}
		if(getColumnList()!=null) {
			for(int i = 0; i < getColumnList().size(); i++) {
				this.getColumn(i);//regenerate calculated columns
			}
		}
	}

}
