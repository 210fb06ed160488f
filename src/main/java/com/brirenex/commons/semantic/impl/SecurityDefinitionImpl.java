/*
 * Holds the parsed security settings of a domain as two lists plus one default access string. The
 * setters store the list they are given as is, without copying it.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.xml.EasyXML;

import java.util.ArrayList;
import java.util.List;

/**
 * The security file of a domain: row-level grants per resource and access grants per item group.
 */
public class SecurityDefinitionImpl implements SecurityDefinition {
	/**
	 * Used by the resolver only when no item group grant list, or no grant in it, yields an access
	 * value. "Denied" in any letter case hides the group, and null leaves it visible.
	 */
	private String itemGroupDefaultAccess;
	/**
	 * Both lists start empty, so their getters return non-null until a setter passes null.
	 */
	private List itemGroupAccessGrants = new ArrayList();
	private List resourceAccessGrants = new ArrayList();

	@EasyXML.MapToAttribute
	public String getItemGroupDefaultAccess() {
		return itemGroupDefaultAccess;
	}

	public void setItemGroupDefaultAccess(String itemGroupDefaultAccess) {
		this.itemGroupDefaultAccess = itemGroupDefaultAccess;
	}

	@EasyXML.MapToElement
	public List getItemGroupAccessGrants() {
		return itemGroupAccessGrants;
	}

	public void setItemGroupAccessGrants(List itemGroupAccessGrants) {
		this.itemGroupAccessGrants = itemGroupAccessGrants;
	}

	@EasyXML.MapToElement
	public List getResourceAccessGrants() {
		return resourceAccessGrants;
	}

	public void setResourceAccessGrants(List resourceAccessGrants) {
		this.resourceAccessGrants = resourceAccessGrants;
	}
}
