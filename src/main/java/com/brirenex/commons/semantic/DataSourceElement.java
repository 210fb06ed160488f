package com.brirenex.commons.semantic;

import java.util.Map;

public interface DataSourceElement extends SemanticObject {
	
	/**
	 * Schema map key reserved for the default schema entry.
	 */
	public static final String DEFAULT_SCHEMA = "defaultSchema";

	/**
	 * @return the schemaMap
	 */
	public Map<String, String> getSchemaMap();

	/**
	 * @param schemaMap the schemaMap to set
	 */
	public void setSchemaMap(Map<String, String> schemaMap);
	
}
