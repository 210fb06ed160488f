/*
 * Stores the id shared by schema objects. copyFrom copies only that id; subclasses call it first
 * and then copy their own fields.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

/**
 * Base of the schema objects: holds the id.
 */
public abstract class AbstractSemanticObject implements SemanticObject {

	protected String id;

	@EasyXML.MapToAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void copyFrom(SemanticObject obj) {
		setId(obj.getId());
	}
}
