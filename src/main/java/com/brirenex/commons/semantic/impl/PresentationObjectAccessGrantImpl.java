package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.PresentationObjectAccessGrant;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

/**
 * An access grant on a presentation object; the access level is held as a string.
 */
public abstract class PresentationObjectAccessGrantImpl extends AccessGrantImpl
		implements PresentationObjectAccessGrant {
	private String access;

	@EasyXML.MapToAttribute
	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj);
		if (obj instanceof PresentationObjectAccessGrant) {
			setAccess(((PresentationObjectAccessGrant) obj).getAccess());
		}
	}
}
