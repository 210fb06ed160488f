/*
 * Keeps an untyped list of access grants that starts empty; the getter returns the held list
 * itself and the setter replaces the reference.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.AccessGrantList;

import java.util.ArrayList;
import java.util.List;

/**
 * The base implementation of access grants.
 * 
 */
public abstract class AccessGrantListImpl extends IdentifiedObjectImpl
		implements AccessGrantList {
	private List accessGrants = new ArrayList();

	public List getAccessGrants() {
		return this.accessGrants;
	}

	public void setAccessGrants(List accessGrants) {
		this.accessGrants = accessGrants;
	}

}
