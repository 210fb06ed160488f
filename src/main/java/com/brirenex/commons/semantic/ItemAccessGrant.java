/*
 * A presentation access grant that also reports the id of its item.
 */
package com.brirenex.commons.semantic;

public interface ItemAccessGrant extends PresentationObjectAccessGrant {

	/**
	 * @return the itemId
	 */
	public abstract String getItemId();

}
