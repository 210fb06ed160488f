package com.brirenex.commons.semantic;

import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.SortColumn;

import java.util.List;

/**
 * Describes a query through presentation objects, resolved resources, fields, a filter string,
 * grouping and sorting.
 */
public interface Query {

	/**
	 * Returns a list of field or expressions whose value is to be returned from
	 * the query.  A single item is simply a simple object with an id.  An
	 * expression is more complex.  The parse tree of the expression can accept
	 * a single resource input for a field or an item.  The id of that resource
	 * input is the id of the item.
	 */
	public abstract List<Item> getPresentationObjects() throws Exception;

	/**
	 * Returns a list of resource objects once the expression ins presentation
	 * objects are resolved.
	 * The input to all presentation objects must be contained in this list.  The key of this list of
	 * items is the resourceId.
	 */
	public abstract List<ResourceObject> getResources();

	public abstract void setFromPresentationObjects(List presentationObjects);

	public abstract List<QueryField> getQueryFields();

	public abstract String getQueryFilterString();


	/**
	 * Grouping and sort order are kept as separate lists.
	 */
	public abstract List<GroupDefinition> getGroupList();

	public abstract List<SortColumn> getSortList();

}
