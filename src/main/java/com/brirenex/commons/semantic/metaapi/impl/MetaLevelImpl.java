/*
 * Tree node of the metadata model, holding a list of items and a list of child levels. Either list
 * may be null until set. getItemByProperty scans the items in order and returns the first one
 * whose property matches.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;

import java.io.Serializable;
import java.util.List;

public class MetaLevelImpl extends MetaEntityImpl implements MetaLevel, Serializable{
    private List<MetaItem> items;
    private List<MetaLevel> subLevels;

	public List<MetaItem> getItems() {
		return items;
	}

	public void setItems(List<MetaItem> items) {
		this.items = items;
	}

	public List<MetaLevel> getSubLevels() {
		return subLevels;
	}

	public void setSubLevels(List<MetaLevel> subLevels) {
		this.subLevels = subLevels;
	}
	
	/**
	 * A null propertyValue matches only an item that has the property and whose string value is
	 * null. Otherwise values are compared with equals or equalsIgnoreCase, depending on
	 * caseSensitive. The method returns null when nothing matches and throws a
	 * NullPointerException if items was never set.
	 */
	public MetaItem getItemByProperty(String propertyName, String propertyValue, boolean caseSensitive) {
    	for (MetaItem item :getItems()) {
    		String itemPropertyValue = item.getPropertyString(propertyName);
    		if (propertyValue == null) {
    			if (item.hasProperty(propertyName) && itemPropertyValue == null) {
    				return item;
    			}
    		} else if (caseSensitive) {
        		if (propertyValue.equals(itemPropertyValue)) {
        			return item;
        		}
    		} else {
        		if (propertyValue.equalsIgnoreCase(itemPropertyValue)) {
        			return item;
        		}
    		}
    	}
    	return null;
    }
	
}
