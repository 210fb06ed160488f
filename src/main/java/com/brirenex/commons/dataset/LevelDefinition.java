/*
 * Describes one level of a hierarchical grouping: a name, the data set it groups, the fields it
 * groups on, a sort direction and a link to the next level, so that levels form a singly linked
 * chain. It extends AbstractDataSet but cannot be iterated, because getIterator always throws. A
 * level whose name equals the field name of the TOP query level counts as the all level.
 */
package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.query.QueryLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A LevelDefinition is used to define a grouping query for separate hierarchical levels. 
 */
public class LevelDefinition extends AbstractDataSet {

    public static final String allLevelName = QueryLevel.Type.TOP.getFieldName();

    private DataSet dataSet; //use protected setDataSet(DataSet) or constructer to set dataset
    
    private String name;

    /**
     * Starts empty for the no-argument constructor; the other constructors replace it with the
     * given list, which is stored without copying.
     */
    private List<String> groupFieldNames = new ArrayList<String>();
    
    private boolean ascending = true;
    
    private LevelDefinition nextLevel;

    public LevelDefinition() {}
    
    public LevelDefinition(String name, DataSet dataSet, boolean ascending, List<String> groupFieldNames) {
    	this.dataSet = dataSet;
    	this.name = name;
    	this.ascending = ascending;
    	this.groupFieldNames = groupFieldNames;
    }

    /**
     * The level is named after the first group field, so the list must hold at least one name; an
     * empty list throws from get(0).
     */
    public LevelDefinition(DataSet dataSet, List<String> groupFieldNames) {
    	this(groupFieldNames.get(0), dataSet, true, groupFieldNames);
    }

    /**
     * The singleton list is immutable, so this level's field list cannot be changed in place.
     */
    public LevelDefinition(String name, DataSet dataSet, boolean ascending, String groupFieldName) {
        this(name, dataSet, ascending, Collections.singletonList(groupFieldName));
    }

    public LevelDefinition(DataSet dataSet, String groupFieldName) {
        this(groupFieldName, dataSet, true, Collections.singletonList(groupFieldName));
    }

    public void setNextLevel(LevelDefinition nextLevel) {
    	this.nextLevel = nextLevel;
    }
    
    public LevelDefinition getNextLevel() {
    	return nextLevel;
    }

	public boolean isAllLevel() {
		return allLevelName.equals(name);
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public DataSetIterator getIterator() {
        throw new IllegalStateException("can't call getIterator on LevelDefinition");
    }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LevelDefinition)) {
			return false;
		}
		LevelDefinition ld = (LevelDefinition) o;
		// Two levels are equal when the superclass check holds and their names (compared
		// null-safely), directions and group field lists all match; nextLevel is not compared.
		return super.equals(ld) && (this.name == null ? ld.name == null : this.name.equals(ld.name)) && this.ascending == ld.ascending && this.groupFieldNames.equals(ld.groupFieldNames);
	}

	public boolean isAscending() {
		return ascending;
	}

	protected void setAscending(boolean ascending) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public List<String> getGroupFieldNames() {
		return groupFieldNames;
	}

	protected void setGroupFieldNames(List<String> groupFieldNames) {
		this.groupFieldNames = groupFieldNames;
	}

	/**
	 * Plain levels always report ROW_GROUP; GroupDefinition overrides this with its own
	 * orientation.
	 */
	public GroupDefinition.GroupOrientation getGroupOrientation() {
		return GroupDefinition.GroupOrientation.ROW_GROUP;
	}

	public DataSet getDataSet() {
		return dataSet;
	}
	
	protected void setDataSet(DataSet dataSet) {
		this.dataSet = dataSet;
	}
}
