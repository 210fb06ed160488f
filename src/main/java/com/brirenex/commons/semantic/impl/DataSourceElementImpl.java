package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.DataSourceElement;
import com.brirenex.commons.xml.EasyXML;

import java.util.Map;

/**
 * A schema element is a single item in a data source.
 * 
 */
public class DataSourceElementImpl extends AbstractSemanticObject implements
		DataSourceElement {
	private Map<String, String> schemaMap;

	@EasyXML.MapToElement
	public Map<String, String> getSchemaMap() {
		// Null until set; the map is stored and returned by reference.
		return schemaMap;
	}

	public void setSchemaMap(Map<String, String> schemaMap) {
		this.schemaMap = schemaMap;
	}

}
