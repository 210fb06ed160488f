/*
 * Adds label, label id, description and description id to semantic objects, each exposed as an XML
 * attribute and carried over by copyFrom.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.IdentifiedObject;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

/**
 * An simple named object.
 * 
 */
public abstract class IdentifiedObjectImpl extends AbstractSemanticObject
		implements IdentifiedObject {
	/**
	 * Each text comes as literal text and as an id, stored separately; neither value is derived
	 * from the other.
	 */
	protected String label;
	protected String labelId;
	protected String description;
	protected String descriptionId;

	/**
	 * The text label.
	 */
	@EasyXML.MapToAttribute
	public String getLabel() {
		return label;
	}

	/**
	 * The text label id.
	 */
	@EasyXML.MapToAttribute
	public String getLabelId() {
		return labelId;
	}

	/**
	 * @see com.brirenex.commons.semantic.IdentifiedObject#setLabel
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @see com.brirenex.commons.semantic.IdentifiedObject#setLabelId
	 */
	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}

	/**
	 * The text description.
	 */
	public @EasyXML.MapToAttribute String getDescription() {
		return description;
	}

	/**
	 * @see com.brirenex.commons.semantic.IdentifiedObject#setDescription
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The text description id.
	 */
	public @EasyXML.MapToAttribute String getDescriptionId() {
		return descriptionId;
	}

	/**
	 * @see com.brirenex.commons.semantic.IdentifiedObject#setDescriptionId
	 */
	public void setDescriptionId(String descriptionId) {
		this.descriptionId = descriptionId;
	}

	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj);
		// The parent copy runs first; the four text fields are copied only from another
		// IdentifiedObject, and a null value in the source overwrites the current one.
		if(obj instanceof IdentifiedObject) {
			IdentifiedObject idedObj = (IdentifiedObject) obj;
			setLabelId(idedObj.getLabelId());
			setLabel(idedObj.getLabel());
			setDescription(idedObj.getDescription());
			setDescriptionId(idedObj.getDescriptionId());
		}
	}
}
