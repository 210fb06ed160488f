/*
 * Extends the presentation object grant with the id of the item the grant applies to, mapped as an
 * XML attribute.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ItemAccessGrant;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

/**
 * An access grant for an item.
 *  
 */
public class ItemAccessGrantImpl extends PresentationObjectAccessGrantImpl
		implements ItemAccessGrant {
	private String itemId;

	/**
	 * @see com.brirenex.commons.semantic.ItemAccessGrant
	 */
	@EasyXML.MapToAttribute
	public String getItemId() {
		return itemId;
	}

	/**
	 * @see com.brirenex.commons.semantic.ItemAccessGrant#setItemId
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj);
		if(obj instanceof ItemAccessGrant) {
			ItemAccessGrant grantObj = (ItemAccessGrant)obj;
			setItemId(grantObj.getItemId());
			// Access is copied here as well as the item id, both read through the ItemAccessGrant
			// view of the source.
			setAccess(grantObj.getAccess());
		}
	}
}
