/*
 * Splits a hierarchical dataset into groups of consecutive rows that share the values of a level's
 * group fields, with one row of this dataset per group. The constructor finds the sorted group
 * start indices. For each group it builds a RangeDataSet over the base rows from that start up to
 * the next start, then either hands it to the visitor as details or wraps it in a nested
 * GroupDataSet for the next level, bracketing each with startGroupMember and finishGroupMember.
 * Plain columns are read from the group's first base row, while aggregate columns are computed
 * over the group's child dataset.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.HierarchicalDataSet;
import com.brirenex.commons.dataset.LevelDefinition;
import com.brirenex.commons.dataset.RandomAccessDataSet;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.query.AxisName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class GroupDataSet extends AbstractRandomAccessDataSet implements RandomAccessDataSet
{
    protected HierarchicalDataSet baseDS;
    /**
     * Child datasets in group order: entry i is the RangeDataSet or nested GroupDataSet covering
     * base rows starts[i] up to starts[i+1].
     */
    protected List<RandomAccessDataSet> childDataSets = new ArrayList<RandomAccessDataSet>();
    /**
     * Sorted boundary indices into baseDS. Group i spans starts[i] inclusive to starts[i+1]
     * exclusive, and the last entry is the base row count, so the list always holds one entry more
     * than there are groups.
     */
    protected List<Integer> starts = new ArrayList<Integer>();
    private String levelName;
    /**
     * Name of the level's first group field, read in its place when a caller asks for the level
     * name as a column; it stays null when the level has no group fields.
     */
    private String firstGroup;

    private LevelDefinition levelDefinition;
    private LinkedList<PagingRange> pagingRanges = new LinkedList<PagingRange>();

    GroupDataSet(HierarchicalDataSet ds, LevelDefinition levelDef, String discriminatorKeyForNonAggregatedField,
    		MultiLevelDatasetVisitor visitor)
    {
        this.levelDefinition = levelDef;
        this.baseDS = ds;
        this.levelName = levelDef.getName();
        if (levelDef.getGroupFieldNames().size() > 0) {
            this.firstGroup = levelDef.getGroupFieldNames().get(0);
        }

        /*
         * add column metadata for this group. both the group column, plus
         * measure columns
         */
        for (String groupCol : levelDef.getGroupFieldNames())
        {
            // Group columns come first and take their metadata from the base dataset; the level's
            // measure columns follow them.
            addColumnInfo(ds.getColumnInfo(groupCol));
        }
        for (ColumnInfo measureColumn : levelDef.getColumnInfoList())
        {
            addColumnInfo(measureColumn);
        }

        setMaxRows(baseDS.getMaxRows());

        // The HashSet drops duplicate boundaries, so the list must be sorted before entries i and
        // i+1 can be read as one group's range.
        Set<Integer> startSet = getStartSet(levelDef.getGroupFieldNames(), discriminatorKeyForNonAggregatedField);
        this.starts = new ArrayList<Integer>(startSet);
        Collections.sort(this.starts);

        // handle an empty dataset
        if (getRowCount() == 0) {
            // add a start/end marker for the entire dataset
            this.starts.set(0, 0);
            // For an empty base dataset the start set is just {0}; setting and appending 0 gives
            // [0, 0], so exactly one empty group range is built and shown to the visitor.
            this.starts.add(0);
        	RangeDataSet rd = new RangeDataSet(this.baseDS,  0, 0);
        	visitor.startGroupMember(this);
        	this.childDataSets.add(rd);
        	visitor.finishGroupMember(this);
        } else {
	        // Each group row gets its range from consecutive starts. For example, group values A,
	        // A, B, B, C on rows 0 to 4 give starts [0, 2, 4, 5], so row 1 covers base rows 2 and
	        // 3.
	        for (int row = 0; row < getRowCount(); row++)
	        {
	            int start = getStart(row);
	            int end = getEnd(row);
	            RangeDataSet subDS = new RangeDataSet(this.baseDS, start, end);
	            visitor.startGroupMember(this);
	            // At the last level the range is a detail set passed to visitDetails. Otherwise
	            // the recursion builds the whole next level inside this range before
	            // finishGroupMember runs, so the visitor sees nested members depth first.
	            if (levelDef.getNextLevel() == null){
	            	visitor.visitDetails(subDS);
	            	this.childDataSets .add(subDS);
	            } else {
	            	this.childDataSets .add(new GroupDataSet(subDS, levelDef.getNextLevel(), discriminatorKeyForNonAggregatedField, visitor));
	            }
	            visitor.finishGroupMember(this);
	        }
        }
    }

    /**
     * Shares the other instance's base dataset and its starts and childDataSets lists rather than
     * copying them. levelDefinition is left null, and pagingRanges starts as a new empty list.
     */
    protected GroupDataSet(GroupDataSet other)
    {
        this.baseDS = other.baseDS;
        this.starts = other.starts;
        this.childDataSets = other.childDataSets;
        this.levelName = other.levelName;
        this.firstGroup = other.firstGroup;

        setColumnInfoList(other.getColumnInfoList());
    }

    /**
     * Returns the first row of each run of equal group-field values, plus the base row count as
     * the closing boundary. Without group fields the whole dataset is one group, {0, rowCount}.
     */
    private Set<Integer> getStartSet(List<String> groupNames, String discriminatorKeyForNonAggregatedField)
    {
        Set<Integer> startSet = new HashSet<Integer>();

        if (groupNames.size() == 0)
        {
            startSet.add(0);
        }
        else
        {
            boolean hasDiscriminatorColumn = baseDS.getColumnInfo(getDiscriminatorColumnName()) != null;
            ArrayList<Object> groupValues = new ArrayList<Object>(groupNames.size());
            ArrayList<Object> currentValues = new ArrayList<Object>(groupNames.size());
            for (int row = 0; row < baseDS.getRowCount(); row ++) {
            	// When the discriminator column exists, rows whose discriminator differs from the
            	// non-aggregated key are skipped. They never begin a group and so fall inside
            	// whichever range precedes them.
            	if (hasDiscriminatorColumn && isAggregatedRow(row, baseDS, discriminatorKeyForNonAggregatedField)) {
            		continue;
                }
                currentValues.clear();
                for (String groupName : groupNames)
                {
                    currentValues.add(baseDS.getObject(row, groupName));
                }
                // groupValues starts empty while currentValues always holds one entry per group
                // field, so the first row that is not skipped always starts a group.
                if (!currentValues.equals(groupValues))
                {
                    startSet.add(row);
                    groupValues.clear();
                    groupValues.addAll(currentValues);
                }
            }
        }
        /*
         * the last group (and the single child of the top level group) includes the last index
         */
        startSet.add(baseDS.getRowCount());
        
        return startSet;
    }
    
    /**
     * A row counts as aggregated when its discriminator value is not equal to the key. Any
     * exception, such as one from a null value, makes it count as non-aggregated, so the row takes
     * part in grouping.
     */
    private boolean isAggregatedRow(int rowIndex, HierarchicalDataSet dataSet, String discriminatorKeyForNonAggregatedField)
    {
        try
        {
            Object value = dataSet.getObject(rowIndex, getDiscriminatorColumnName());
            return !value.equals(discriminatorKeyForNonAggregatedField);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Counts the group definitions that have a column name and appends "|0"; for example, two
     * named groups give "2|0".
     */
    private String getDiscriminatorKeyForNonAggregatedField(List<GroupDefinition> groupDefs)
    {
        int rowGroupCount = 0;
        for (GroupDefinition g : groupDefs){
        	if (g.getColumnName() != null) {
        		rowGroupCount++;
        	}
        }
        return rowGroupCount + "|0";
    }    
    
    int getStart(int index)
    {
        return this.starts.get(index).intValue();
    }
    
    /**
     * Number of base rows in group index. index + 1 must be a valid position in starts, so index
     * ranges up to getFullRowCount() - 1.
     */
    int getLength(int index){
    	return getStart(index + 1) - getStart(index);
    }

    int getEnd(int index)
    {
        return getStart(index + 1);
    }

    RandomAccessDataSet getChildDataSet(int row)
    {
        // Rows beyond getRowCount, including groups hidden by the maxRows cap, yield null instead
        // of a child.
        if (row < 0 || row >=  getRowCount()){
            return null;
        }
    
        return this.childDataSets.get(row);

    }
    
    public int getFullRowCount(){
        return this.starts.size() -1;
    }

    public int getRowCount()
    {
        // Caps the group count at maxRows, which the constructor copied from the base dataset.
        return Math.min(getMaxRows(), getFullRowCount());
    }   

    public Object getObject(int row, int column)
    {
        ColumnInfo colInfo = getColumnInfo(column);
        if (colInfo == null)
        {
            throw new IllegalArgumentException("invalid column number " + column);
        }
        return getObject(row, colInfo);
    }

    public Object getObject(int row, String column)
    {
        ColumnInfo colInfo = getColumnInfo(column);
        // If the column doesn't exist, and it's the level value, then return the value of
        // the first group
        if(colInfo == null && Objects.equals(column, levelName) && firstGroup != null) {
        	colInfo = getColumnInfo(firstGroup);
        }
        
        if (colInfo == null)
        {
            throw new IllegalArgumentException("invalid column name " + column);
        }

        return getObject(row, colInfo);
    }

    public Object getObject(int row, ColumnInfo column)
    {
        if (column == null) throw new IllegalArgumentException("unknown column");

        // Out-of-range rows return null rather than throwing, unlike unknown columns.
        if (row < 0 || row >= getRowCount())
        {
            return null;
        }

        if (column instanceof AggregateColumnInfo)
        {
            String exp = null;
            // The aggregate field is built against this group's child dataset and evaluated there,
            // so the value covers only the rows of that group.
            BaseField f = column.getAggregateField(findDateField(), getChildDataSet(row));
            return getChildDataSet(row).getAggregateValue(f.getExpression(),
                                                          f.getType(),
                                                          column.getBaseFieldName());

        }
        else
        {
            // Non-aggregate values come from the group's first base row; for a group column this
            // is the value shared by the rows that formed the group.
            return baseDS.getObject(getStart(row), column.getName());
        }
       
    }
    
    public DataSetIterator getIterator() {
        return new GroupDataSetIterator(this);
    }

    public String findDateField()
    {
        return baseDS.findDateField();
    }

    public AxisName getDateFieldAxis()
    {
        return null;
    }
    
    public Object getAggregateValue(String expr, String type)
    {
        // Delegates to the whole base dataset, so the result spans all base rows rather than one
        // group.
        return this.baseDS.getAggregateValue(expr, type);
    }
    
    public Object getAggregateValue(String expr, String type, String fieldName)
    {
        return this.baseDS.getAggregateValue(expr, type, fieldName);
    }
    
    public TreeNode getTreeNode(){
    	return this.baseDS.getTreeNode();
    }
    

    @Override
    public boolean hasRows(){
        // Reports rows even when the dataset is empty.
        return true;
    }

	public LevelDefinition getLevelDefinition() {
		return levelDefinition;
	}

	public LinkedList<PagingRange> getPagingRanges() {
		return pagingRanges;
	}
}
