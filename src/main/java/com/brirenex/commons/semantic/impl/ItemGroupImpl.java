package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.xml.EasyXML;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of items and nested groups, kept in one ordered list of children.
 */
public class ItemGroupImpl extends AbstractPresentationObject implements ItemGroup {

	private List children = new ArrayList();
	private ItemGroup parentGroup;

	/**
	 * The items among the children, in order.
	 */
	public List getItems() {
		List items = new ArrayList();
		for (Object o : children) {
			if (o instanceof Item) {
				items.add(o);
			}
		}
		return items;
	}

	/**
	 * Replaces all children (items and groups) with the given list.
	 */
	public void setItems(List children) {
		setChildren(children);
	}

	/**
	 * The groups among the children, in order.
	 */
	public List getItemGroups() {
		List groups = new ArrayList();
		for (Object o : children) {
			if (o instanceof ItemGroup) {
				groups.add(o);
			}
		}
		return groups;
	}

	@EasyXML.MapToElement
	public List getChildren() {
		return children;
	}

	public void setChildren(List children) {
		this.children = children == null ? new ArrayList() : new ArrayList(children);
	}

	public void addItem(Item item) {
		children.add(item);
	}

	public void addItemGroup(ItemGroup group) {
		children.add(group);
	}

	@EasyXML.ParentProperty
	public ItemGroup getParentGroup() {
		return parentGroup;
	}

	public void setParentGroup(ItemGroup parentGroup) {
		this.parentGroup = parentGroup;
	}
}
