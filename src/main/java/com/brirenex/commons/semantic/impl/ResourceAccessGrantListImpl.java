/*
 * Ties a grant list to one resource id. The resource-grant getter and setter forward to the
 * inherited access-grant accessors, so both names read and write the same underlying list.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ResourceAccessGrantList;
import com.brirenex.commons.xml.EasyXML;

import java.util.List;

/**
 * The row-level grants of one resource.
 */
public class ResourceAccessGrantListImpl extends AccessGrantListImpl implements ResourceAccessGrantList {
	private String resourceId;

	@EasyXML.MapToAttribute
	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	@EasyXML.MapToElement
	public List getResourceAccessGrants() {
		// Forwards to the base class getter, so this is not a separate copy.
		return getAccessGrants();
	}

	public void setResourceAccessGrants(List resourceAccessGrants) {
		setAccessGrants(resourceAccessGrants);
	}
}
