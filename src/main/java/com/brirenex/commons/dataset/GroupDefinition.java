package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.xml.EasyXML;

import java.util.Collections;

/**
 * A Group is used to define a grouping query.
 */
public class GroupDefinition extends LevelDefinition {

    /**
     * The no-arg and parent constructors leave NONE. This overrides LevelDefinition, which always
     * reports ROW_GROUP.
     */
    public static enum GroupOrientation {
        NONE, //Aggregate row data without grouping
        ROW_GROUP, //Regular row grouping
        COLUMN_GROUP, //Group by columns - e.g. used for column sets
        CHART_GROUP //Group by chart groups - e.g. used for multiseries charts
    };

    private GroupOrientation orientation = GroupOrientation.NONE;

    public GroupDefinition() {
    }
    
    /**
     * The level name is the column name, and the group fields become a one-element list.
     */
    public GroupDefinition(DataSet parent, String columnName, boolean ascending) {
        super(columnName, parent, ascending, columnName);
    }
    
    public GroupDefinition(DataSet parent, String columnName, boolean ascending, GroupOrientation orientation) {
        this(parent, columnName, ascending);
        this.setGroupOrientation(orientation);
    }

    /**
     * The singleton list cannot be modified afterwards; setting again replaces it.
     */
    public void setColumnName(String columnName) {
    	super.setGroupFieldNames(Collections.singletonList(columnName));
    }
    
    /**
     * Gets the column info for this group by.
     * The column info is a copy of the column information of the group's DataSet.
     * @return the column info for this group by
     */
    public ColumnInfo getGroupColumn() {
        // Null when there is no column. Otherwise the data set must know the column. Cloning keeps
        // callers from altering the data set's own ColumnInfo.
        if (this.getColumnName() == null) {
            return null;
        }
        return (ColumnInfo)getDataSet().getColumnInfo(getColumnName()).clone();
    }

    /**
     * Gets the sort order info for this group by.
     * The sort order info is inferred from the field name and ascending field.
     * @return the sort order info for this group by
     */
    public SortColumn getSortInfo() {
        // Built fresh on each call, so edits to it do not affect this group.
        return new SortColumn(getColumnName(), isAscending());
    }
    
    /**
     * Gets the column name of this group by.
     * @return the column name of this group by, or null if there is none
     */
    @EasyXML.MapTo(EasyXML.Mapping.Attribute)
    public String getColumnName() {
    	// Only the first group field counts. ["region","city"] gives "region", and an empty list
    	// gives null.
    	return super.getGroupFieldNames().size() > 0 ? super.getGroupFieldNames().get(0) : null;
    }
    
    @Override
    @EasyXML.MapTo(EasyXML.Mapping.Parent)
    public DataSet getDataSet() {
        return super.getDataSet();
    }

    @Override
    @EasyXML.MapTo(EasyXML.Mapping.Attribute)
    @EasyXML.DefaultValue("true")
    public boolean isAscending() {
        return super.isAscending();
    }

    @Override
    public void setAscending(boolean ascending) {
        super.setAscending(ascending);
    }

    @Override
    public GroupOrientation getGroupOrientation() {
        return orientation;
    }

    public void setGroupOrientation(GroupOrientation orientation) {
        this.orientation = orientation;
    }

    public void setNextGroup(GroupDefinition nextGroup) {
    	super.setNextLevel(nextGroup);
    }

    public GroupDefinition getNextGroup() {
    	// The next level must be a GroupDefinition; a plain LevelDefinition set through
    	// setNextLevel makes this cast throw.
    	return (GroupDefinition) super.getNextLevel();
    }

    @Override
    public DataSetIterator getIterator() {
        // A group only describes grouping; it has no rows to iterate.
        throw new IllegalStateException("can't call getIterator on Group Definition");
    }

}
