package com.brirenex.commons.semantic;

import java.util.List;
import java.util.Map;

/**
 * Holds items and item groups and offers lookups of them by id.
 */
public interface PresentationObjects {

	public abstract List getItems();

	public abstract void setItems(List items);

	public abstract List getItemGroups();

	public abstract void setItemGroups(List itemGroups);

	public abstract Map getPresentationObjects();

	public abstract PresentationObject getPresentationObjectById(String id);

	/**
	 * This is a convenience method that may be used to get a java type based on
	 * the formId or fullId.
	 */
	public abstract String getPresentationObjectTypeById(String id);

	/**
	 * Returns the Java type name, in contrast to the presentation type from the method above.
	 */
	public abstract String getPresentationObjectJavaTypeById(String id);

}
