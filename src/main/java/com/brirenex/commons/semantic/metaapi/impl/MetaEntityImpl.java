/*
 * Serializable base for metadata entities, holding an id, a label, a parent level and a free-form
 * property map. The property helpers all read and write that one map.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaLevel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of levels and items: an id, a label, a parent level and a map of properties.
 */
public class MetaEntityImpl implements MetaEntity, Serializable {
	private String id;
	private String label;
	private MetaLevel parentLevel;
	/**
	 * getProperties returns this live map, so changes made through it are seen by getProperty and
	 * hasProperty.
	 */
	private Map properties = new HashMap();

	public Map getProperties() {
		return properties;
	}

	/**
	 * Adding an existing name replaces its earlier value.
	 */
	public void addProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * Returns null both for a missing name and for a null value; hasProperty tells the two apart,
	 * because containsKey is true for a key mapped to null.
	 */
	public String getPropertyString(String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	public boolean hasProperty(String key) {
		return properties.containsKey(key);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public MetaLevel getParentLevel() {
		return parentLevel;
	}

	public void setParentLevel(MetaLevel parentLevel) {
		this.parentLevel = parentLevel;
	}

	public String toString() {
		// Prints the id, which is null until setId is called.
		return id;
	}
}
