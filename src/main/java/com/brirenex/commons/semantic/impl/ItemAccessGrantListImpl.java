/*
 * Exposes the inherited grant list under item access grant names for XML mapping, where
 * setItemAccessGrant appends one grant instead of replacing the list.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ItemAccessGrant;
import com.brirenex.commons.semantic.ItemAccessGrantList;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

import java.util.Iterator;
import java.util.List;

/**
 * The list of item access grants.
 *  
 */
public class ItemAccessGrantListImpl extends PresentationObjectAccessGrantListImpl
		implements ItemAccessGrantList {
	@EasyXML.MapToElement
	public List getItemAccessGrants() {
		return getAccessGrants();
	}

	/**
	 * @see com.brirenex.commons.semantic.ItemAccessGrantList
	 */
	public void setItemAccessGrants(List itemAccessGrants) {
		setAccessGrants(itemAccessGrants);
	}

	/**
	 * @see com.brirenex.commons.semantic.ItemAccessGrantList
	 */
	public void setItemAccessGrant(ItemAccessGrant grant) {
		getAccessGrants().add(grant);
	}
	
	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj); 
		if(obj instanceof ItemAccessGrantList) {
			ItemAccessGrantList grantListObj = (ItemAccessGrantList)obj;
			// A null source list copies nothing; the grants already held are kept, so copying into
			// a non-empty list adds to it.
			if(grantListObj.getAccessGrants()!=null) { 
				for(Iterator it = grantListObj.getAccessGrants().iterator(); it.hasNext(); ) {
					// Every element of the source list must be an ItemAccessGrant, or the cast
					// throws ClassCastException.
					ItemAccessGrant oldGrant = (ItemAccessGrant)it.next();
					ItemAccessGrantImpl newGrant = new ItemAccessGrantImpl();
					// Each grant is copied into a new ItemAccessGrantImpl, so this list does not
					// share grant objects with the source.
					newGrant.copyFrom(oldGrant);
					setItemAccessGrant(newGrant);
				}
			}
		}
	}

}
