/*
 * Extends a cacheable data set with an editable sort order and grouping levels, lookup of a group
 * by level, and a switch for including the detail level.
 */
package com.brirenex.commons.dataset;

import java.util.List;

public interface SortableDataSet extends CacheableDataSet{

	public void addSortOrder(String name, boolean asc) throws DataSetException;

	public void clearSortOrder() throws DataSetException;
	
	public void addGroup(String fieldName,boolean descendingHeader);
	
	public List<GroupDefinition> getGroupList();
	
	public GroupDefinition getGroup(int level);
	
	public boolean isIncludeDetailLevel();
	
	public void setIncludeDetailLevel(boolean include);
}
