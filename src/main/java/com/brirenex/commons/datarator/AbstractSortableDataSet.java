/*
 * Keeps the sort columns, group definitions and aggregate level definitions of a data set, along
 * with the locale used for it. Groups and levels are each held twice: in a list that keeps
 * insertion order and in a map keyed by name. Each new group or level is linked from the previous
 * last one through setNextGroup or setNextLevel, so the list also forms a chain. The all group and
 * the all level are only accepted while their list is empty. Every change to sorting, groups or
 * levels ends by calling sortingChanged, which subclasses may override to react.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.LevelDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.SortableDataSet;
import com.brirenex.commons.xml.EasyXML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.i18n.LocaleContextHolder;

/** Base class for data sets that support sorting and grouping.
 */
public abstract class AbstractSortableDataSet
	extends AbstractDataSet
	implements SortableDataSet {

	/** index of row to start at. Default is 0. */
	private int start = 0;

	/** number of rows to return. Default is all rows. */
	private int size = Integer.MAX_VALUE;

	/** list of columns used for sorting */
	private List<SortColumn> sortColumns = new ArrayList<SortColumn>();

	/** list of groups in the order they were added. Can include
	 * one for "allGroup" if specified.
	 */
	private List<GroupDefinition> groupDefs = new ArrayList<GroupDefinition>();

	/** map of groups by their name. Each name must be unique.*/
	private transient Map<String,GroupDefinition> groupsByName 
		= new LinkedHashMap<String,GroupDefinition>();

	/** each level has its own group set to handle separate sets of aggregate
	 * columns. */
	private List<LevelDefinition> levelDefs = new ArrayList<LevelDefinition>();
	/** get a level by its unique name. */
	private transient Map<String,LevelDefinition> levelsByName
		= new LinkedHashMap<String,LevelDefinition>();

	/**
	 * Stored and exposed through its getter and setter only; the sorting and grouping methods here
	 * never read it.
	 */
	private boolean includeDetailLevel = true;

	/**
	 * Empty hook called after each change to sort columns, groups or levels; subclasses may
	 * override it, for example to drop an ordering they computed earlier.
	 */
	protected void sortingChanged() {
	}

   /**
    * Uses the locale set on this data set if there is one; otherwise uses the locale that Spring's
    * LocaleContextHolder holds for the current thread.
    */
   public Locale getLocaleOrDefault() {
		Locale locale = getLocale();
		if (locale != null) { return locale; }
		locale = LocaleContextHolder.getLocale();
		return locale;
	}

	private Locale locale;
	private Locale getLocale() {
		return locale;
	}
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	public void addSortOrder(String columnName, boolean isAscending) {
		// Only columns known to getColumnInfo can be sorted on; an unknown name throws
		// IllegalArgumentException before the sort list changes.
		ColumnInfo colInfo = getColumnInfo(columnName);
		if (colInfo == null) {
			throw new IllegalArgumentException("sortOrder() called with invalid column name " + columnName);
		}
		boolean found = false;
		// A column that is already sorted keeps its place in precedence and only changes
		// direction. Example: with [a asc, b asc], addSortOrder("a", false) gives [a desc, b asc],
		// while addSortOrder("c", true) gives [a asc, b asc, c asc].
		for (SortColumn s : sortColumns) {
			if (columnName.equals(s.getColumnName())) { 
				s.setAscending(isAscending);
				found = true;
			}
		}
		if (!found) {
			sortColumns.add(new SortColumn(columnName, isAscending));
		}
		sortingChanged();
	}

	public void clearSortOrder() throws DataSetException {
		sortColumns.clear();
		sortingChanged();
	}

	/** adds a sort order for each of the given sort columns. */
	public void setSortColumns(List<SortColumn> sortCols) {
		// Merges into the current sort list rather than replacing it; call clearSortOrder first to
		// get exactly the given columns.
		for (SortColumn s : sortCols) {
			addSortOrder(s.getColumnName(),s.isAscending());
		}
	}

	/*-- Group management -----------------------*/

	/** adds the all group (a group without a column). It must be added
	 * before any other group.
	 */
	public void addAllGroup() {
		if (groupDefs.size() > 0) {
			throw new IllegalArgumentException("all group must be added first");
		}
		// The all group has a null column name, and that null is also its key in groupsByName,
		// which LinkedHashMap permits.
		addGroup(null, true);
	}

	public void addGroup(String columnName, boolean isAscending) {
		addGroup(columnName, isAscending, GroupDefinition.GroupOrientation.NONE);
	}
	
	public void addGroup(String columnName, boolean isAscending, GroupDefinition.GroupOrientation orientation) {
		// An existing group for the same column is updated in place, so its position in the chain
		// does not change.
		GroupDefinition gd = groupsByName.get(columnName);
		if (gd != null) {
			gd.setAscending(isAscending);
			gd.setGroupOrientation(orientation);
		} else {
			gd = new GroupDefinition(this, columnName, isAscending, orientation);
			// Links the current last group to the new one before appending, which keeps the
			// next-group chain in list order.
			if (groupDefs.size() > 0) {
				this.getGroup(groupDefs.size()-1).setNextGroup(gd);
			}
			groupDefs.add(gd);
			groupsByName.put(columnName, gd);
		}
		sortingChanged();
	}
	
	public GroupDefinition getGroup(int gindex) {
		return groupDefs.get(gindex);
	}
	
	public GroupDefinition getGroup(String name) {
		return groupsByName.get(name);
	}
	
	public void setGroupList(List<GroupDefinition> groupDefs) {
		for (GroupDefinition gd : groupDefs) {
			addGroup(gd.getColumnName(), gd.isAscending(), gd.getGroupOrientation());
		}
	}

	/*-- Level management -----------------------*/

	/** adds an [all] aggregate level, used for calculating values for the entire
	 * dataset. */
	public void addAllLevel() {
		if (levelDefs.size() > 0) { 
			throw new IllegalArgumentException("all level must be added first");
		}
		// The all level uses the fixed LevelDefinition.allLevelName and has no group columns.
		addLevelInternal(LevelDefinition.allLevelName, true, Collections.<String>emptyList());
	}
	
	public void addLevel(List<String> groups) {
		// Names the level after its first group column; an empty list throws
		// IndexOutOfBoundsException from get(0).
		addLevel(groups.get(0), true, groups);
	}

	public void addLevel(String group) {
		addLevel(group, true, Collections.singletonList(group));
	}

	public void addLevel(String name, boolean ascending, List<String> groups) {
   	addLevelInternal(name, ascending, groups);
	}

	public void addLevel(String name, boolean ascending, String group) {
		addLevel(name, ascending, Collections.singletonList(group));
	}

	private void addLevelInternal(String name, boolean ascending, List<String> groups) {
		// Unlike groups, level names must be unique: adding a second level with the same name
		// throws instead of updating the first.
		LevelDefinition ld = levelsByName.get(name);
		if (ld != null) { 
			throw new IllegalArgumentException("trying to add level with name '" + name +  "' twice");
		}
		ld = new LevelDefinition(name, this, ascending, groups);
		if (levelDefs.size() > 0) {
			getLevel(levelDefs.size()-1).setNextLevel(ld);
		}
		levelDefs.add(ld);
		levelsByName.put(name, ld);
		sortingChanged();
	}

	public void addLevelColumn(String name, String expr, String type) {
		// With no level name given, the column goes to the all level, so addAllLevel must have
		// been called first or the lookup below throws.
		addLevelColumn(LevelDefinition.allLevelName, name, expr, type, null, null);
	}

	public void addLevelColumn(String groupColumn, String name,
			String expr, String type) {
		addLevelColumn(groupColumn, name, expr, type, null, null);
	}

	public void addLevelColumn(String levelName, String name, String expr,
			String type, String firstLevelExpression, String firstLevelFunction) {
		AbstractDataSet lds = getLevel(levelName);
		if (lds == null) {
			throw new IllegalArgumentException("adding column to unknown level " + levelName);
		}
		// Levels are data sets themselves, so each level keeps its own list of aggregate columns.
		lds.addColumnInfo(new AggregateColumnInfo(name, expr, type, firstLevelExpression, firstLevelFunction));
	}
	
	public LevelDefinition getLevel(int index) {
		return levelDefs.get(index);
	}
	
	public LevelDefinition getLevel(String name) {
		return levelsByName.get(name);
	}
	
	public void setLevelList(List<LevelDefinition> levelDefs) {
		for (LevelDefinition ld : levelDefs) {
			// Rebuilds each level by name and then copies its column list onto the new level; a
			// name that is already present throws.
			addLevel(ld.getName(), ld.isAscending(), ld.getGroupFieldNames());
			getLevel(ld.getName()).setColumnInfoList(ld.getColumnInfoList());
		}
	}
	
	public List<LevelDefinition> getLevelList() {
		return levelDefs;
	}

	/*-- EasyXML mappings -------------------*/
	@EasyXML.MapToElement
	public List<SortColumn> getSortList() {
		return sortColumns;
	}

	public void setSortList(List<SortColumn> sortcols) {
		setSortColumns(sortcols);
	}
	
	public boolean hasSorting() {
		return sortColumns.size() > 0;
	}
	
	@EasyXML.MapToElement
	public List<GroupDefinition> getGroupList() {
		return groupDefs;
	}

	public boolean hasGrouping() {
		return groupDefs.size() > 0;
	}

	public boolean isIncludeDetailLevel() {
		return includeDetailLevel;
	}

	public void setIncludeDetailLevel(boolean include) {
		includeDetailLevel = include;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AbstractSortableDataSet)) {
			return false;
		}
		AbstractSortableDataSet ds = (AbstractSortableDataSet)o;
		// Compares start, size, locale, sort columns and levels on top of the superclass check;
		// groups and includeDetailLevel are not compared.
		return super.equals(o)
			&& this.start == ds.start
			&& this.size == ds.size
			&& Objects.equals(this.locale, ds.locale)
			&& this.sortColumns.equals(ds.sortColumns) 
			&& this.levelDefs.equals(ds.levelDefs);
	}
	public Object clone() {
		AbstractSortableDataSet newOne = (AbstractSortableDataSet)super.clone();
		// Reapplies this set's groups and sort columns to the copy through the name-based adders,
		// which update matching entries or append new ones.
		newOne.setGroupList(this.getGroupList());
		newOne.setSortColumns(this.getSortList());
		return newOne;
	}
	
	public boolean hasRows() throws DataSetException {
		// Returns true without inspecting any data.
		return true;
	}
}
