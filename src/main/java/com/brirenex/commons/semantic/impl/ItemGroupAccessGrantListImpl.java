/*
 * Holds the id of an item group together with its list of access grants, keeping the grants in the
 * list inherited from the superclass. The itemGroup-named accessors read and write that inherited
 * list, so both names reach the same data. The EasyXML annotations map the group id to an XML
 * attribute and the grant list to an element. copyFrom runs the superclass copy first, then takes
 * the other list's group id and appends a fresh copy of each of its grants.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ItemGroupAccessGrant;
import com.brirenex.commons.semantic.ItemGroupAccessGrantList;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

import java.util.Iterator;
import java.util.List;

public class ItemGroupAccessGrantListImpl  extends PresentationObjectAccessGrantListImpl  implements ItemGroupAccessGrantList
{
	private String itemGroupId;
    
    @EasyXML.MapToAttribute
    public String getItemGroupId()
    {
        return itemGroupId;
    }
    public void setItemGroupId(String itemGroupId)
    {
        this.itemGroupId = itemGroupId;
    }
    
    @EasyXML.MapToElement()
    public List getItemGroupAccessGrants()
    {
    	return getAccessGrants();
    }
    public void setItemGroupAccessGrants(List itemGroupAccessGrants)
    {
        setAccessGrants(itemGroupAccessGrants);
    }
    public void setItemGroupAccessGrant(ItemGroupAccessGrant grant)
    {
    	// Appends to the list returned by getAccessGrants, so that list must already exist and
    	// accept additions.
    	getAccessGrants().add(grant);
    }

    // copies the group id and adds a copy of each of the other list's grants
    public void copyFrom(SemanticObject obj)
    {
    	super.copyFrom(obj);
        
        if (obj instanceof ItemGroupAccessGrantList)
        {
        	ItemGroupAccessGrantList grantListObj = (ItemGroupAccessGrantList) obj;
        	
        	setItemGroupId(grantListObj.getItemGroupId());
            
            // Grants are appended after whatever this list already holds; nothing is removed
            // first.
            if (grantListObj.getAccessGrants() != null)
            {
                Iterator it = grantListObj.getAccessGrants().iterator();
                
                while (it.hasNext())
                {
                	// The cast throws ClassCastException if the other list holds an element that
                	// is not an ItemGroupAccessGrant.
                	ItemGroupAccessGrant oldGrant = (ItemGroupAccessGrant) it.next();
                    
                	// Each grant is copied into a new ItemGroupAccessGrantImpl, so the two lists
                	// never share grant objects.
                	ItemGroupAccessGrantImpl newGrant = new ItemGroupAccessGrantImpl();
                    newGrant.copyFrom(oldGrant);
                    setItemGroupAccessGrant(newGrant);
                }
            }
        }        
    }	

}
