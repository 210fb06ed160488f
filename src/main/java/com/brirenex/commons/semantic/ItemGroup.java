/*
 * A presentation object that holds child items, child groups and a combined children list, each as
 * a raw List.
 */
package com.brirenex.commons.semantic;

import java.util.List;

public interface ItemGroup extends PresentationObject {

	public abstract List getItems();

	public abstract List getItemGroups();

	public abstract List getChildren();

	/**
	 * @param children the children to set
	 */
	public abstract void setChildren(List children);

	public abstract void setItems(List children);

}
