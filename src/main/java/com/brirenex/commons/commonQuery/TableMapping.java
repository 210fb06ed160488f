/*
 * Maps names to table names and also gives a default table and the full map.
 */
package com.brirenex.commons.commonQuery;

import java.util.Map;

public interface TableMapping {
	public String getDefaultTableName();

	public String getTableName(String name);

	public Map<String, String> getMap();
}
