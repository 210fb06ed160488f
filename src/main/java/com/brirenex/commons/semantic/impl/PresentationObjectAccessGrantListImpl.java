/*
 * Adds a default access level, held as a string, to a grant list. copyFrom copies it when the
 * source is a presentation object grant list.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.PresentationObjectAccessGrantList;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

/**
 * A grant list for presentation objects, with the access given when no grant matches.
 */
public abstract class PresentationObjectAccessGrantListImpl extends AccessGrantListImpl
		implements PresentationObjectAccessGrantList {
	private String defaultAccess;

	@EasyXML.MapToAttribute
	public String getDefaultAccess() {
		return defaultAccess;
	}

	public void setDefaultAccess(String defaultAccess) {
		this.defaultAccess = defaultAccess;
	}

	/**
	 * Any other kind of source leaves defaultAccess as it was and copies only the base list's
	 * fields.
	 */
	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj);
		if (obj instanceof PresentationObjectAccessGrantList) {
			setDefaultAccess(((PresentationObjectAccessGrantList) obj).getDefaultAccess());
		}
	}
}
