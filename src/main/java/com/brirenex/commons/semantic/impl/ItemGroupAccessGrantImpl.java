/*
 * Access grant for an item group that can carry a nested list of item access grants, mapped as an
 * XML element.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ItemAccessGrantList;
import com.brirenex.commons.semantic.ItemGroupAccessGrant;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

/**
 * An access grant for an item group.
 * 
 */
public class ItemGroupAccessGrantImpl extends PresentationObjectAccessGrantImpl
		implements ItemGroupAccessGrant {
	private ItemAccessGrantList itemAccessGrantList;

	@EasyXML.MapToElement
	public ItemAccessGrantList getItemAccessGrantList() {
		return itemAccessGrantList;
	}

	public void setItemAccessGrantList(ItemAccessGrantList itemAccessGrantList) {
		this.itemAccessGrantList = itemAccessGrantList;
	}

	@Override
	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj); 
		if(obj instanceof ItemGroupAccessGrant) {
			ItemGroupAccessGrant grantObj = (ItemGroupAccessGrant)obj;
			// A non-null source list is copied into a new ItemAccessGrantListImpl so the two
			// grants do not share it; when the source has no list, the current one is left
			// unchanged.
			if(grantObj.getItemAccessGrantList()!=null) {
				ItemAccessGrantListImpl itemGrants = new ItemAccessGrantListImpl();
				itemGrants.copyFrom(grantObj.getItemAccessGrantList());
				setItemAccessGrantList(itemGrants);

			}
		}
	}
	
}
