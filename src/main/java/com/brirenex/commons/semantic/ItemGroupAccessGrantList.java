/*
 * A presentation grant list that also carries the id of an item group.
 */
package com.brirenex.commons.semantic;

public interface ItemGroupAccessGrantList extends PresentationObjectAccessGrantList {

	/**
	 * @return the itemGroupId
	 */
	public abstract String getItemGroupId();

}
