/*
 * Represents a presentation item whose attributes are object type, dimension-or-measure role,
 * default mask and default aggregation, plus a link to the group holding it. copyFrom adds these
 * four attributes to what the superclass copies; the parent group is never copied.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

/**
 * A presentation item: points to a field resource and may sit in a group.
 */
public class ItemImpl extends AbstractPresentationObject implements Item {

	private String objectType;
	private String dimensionOrMeasure;
	private String defaultMask;
	private String defaultAgg;
	/**
	 * Set when a group takes this item, as QueryImpl does; it stays null for an item at the top
	 * level.
	 */
	private ItemGroup parentGroup;

	@EasyXML.MapToAttribute
	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	@EasyXML.MapToAttribute
	public String getDimensionOrMeasure() {
		return dimensionOrMeasure;
	}

	public void setDimensionOrMeasure(String dimensionOrMeasure) {
		this.dimensionOrMeasure = dimensionOrMeasure;
	}

	@EasyXML.MapToAttribute
	public String getDefaultMask() {
		return defaultMask;
	}

	public void setDefaultMask(String defaultMask) {
		this.defaultMask = defaultMask;
	}

	@EasyXML.MapToAttribute
	public String getDefaultAgg() {
		return defaultAgg;
	}

	public void setDefaultAgg(String defaultAgg) {
		this.defaultAgg = defaultAgg;
	}

	@EasyXML.ParentProperty
	public ItemGroup getParentGroup() {
		return parentGroup;
	}

	public void setParentGroup(ItemGroup parentGroup) {
		this.parentGroup = parentGroup;
	}

	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj);
		// Only an Item source supplies the four attributes. Any other SemanticObject gets only
		// what the superclass copies, and the current attribute values stay.
		if (obj instanceof Item) {
			Item item = (Item) obj;
			setObjectType(item.getObjectType());
			setDimensionOrMeasure(item.getDimensionOrMeasure());
			setDefaultMask(item.getDefaultMask());
			setDefaultAgg(item.getDefaultAgg());
		}
	}
}
