/*
 * Shared string ids for the cross-table fields level and the constant fields level.
 */
package com.brirenex.commons.semantic;

public interface SchemaConstants {

	public static final String CROSS_TABLES_FIELDS_ID = "crossTablesFieldsLevel";
	public static final String CONSTANTS_ID = "constant_fields_level";
}
