/*
 * A presentation access grant that also exposes a nested list of item access grants.
 */
package com.brirenex.commons.semantic;

public interface ItemGroupAccessGrant extends PresentationObjectAccessGrant {

	/**
	 * @return the itemAccessGrantList
	 */
	public abstract ItemAccessGrantList getItemAccessGrantList();

}
