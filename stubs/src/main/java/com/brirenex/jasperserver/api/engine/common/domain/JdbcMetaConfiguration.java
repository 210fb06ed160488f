package com.brirenex.jasperserver.api.engine.common.domain;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host server's JdbcMetaConfiguration (the server is not part of this program): only the members this code calls. */
public class JdbcMetaConfiguration {

	private List tableTypes = new ArrayList(Arrays.asList("TABLE", "VIEW"));
	private String excludeTablesPattern;
	private String includeTablesPattern;
	private boolean includeSynonymsForOracle;
	private boolean useColumnLabelInDerivedTables = true;
	private String columnNameEscapingRegexp = "\\W";
	/** JDBC type name (e.g. "VARCHAR") to Java class name. */
	private Map<String, String> jdbc2JavaTypeMapping = new HashMap<String, String>();
	/** Vendor type name (e.g. "NVARCHAR2") to Java class name; wins over the JDBC type. */
	private Map<String, String> vendorType2JavaTypeMapping = new HashMap<String, String>();

	public List getTableTypes() {
		return tableTypes;
	}

	public void setTableTypes(List tableTypes) {
		this.tableTypes = tableTypes;
	}

	public String getExcludeTablesPattern() {
		return excludeTablesPattern;
	}

	public void setExcludeTablesPattern(String excludeTablesPattern) {
		this.excludeTablesPattern = excludeTablesPattern;
	}

	public String getIncludeTablesPattern() {
		return includeTablesPattern;
	}

	public void setIncludeTablesPattern(String includeTablesPattern) {
		this.includeTablesPattern = includeTablesPattern;
	}

	public boolean isIncludeSynonymsForOracle() {
		return includeSynonymsForOracle;
	}

	public void setIncludeSynonymsForOracle(boolean includeSynonymsForOracle) {
		this.includeSynonymsForOracle = includeSynonymsForOracle;
	}

	public boolean isUseColumnLabelInDerivedTables() {
		return useColumnLabelInDerivedTables;
	}

	public void setUseColumnLabelInDerivedTables(boolean useColumnLabelInDerivedTables) {
		this.useColumnLabelInDerivedTables = useColumnLabelInDerivedTables;
	}

	public String getColumnNameEscapingRegexp() {
		return columnNameEscapingRegexp;
	}

	public void setColumnNameEscapingRegexp(String columnNameEscapingRegexp) {
		this.columnNameEscapingRegexp = columnNameEscapingRegexp;
	}

	public Map<String, String> getJdbc2JavaTypeMapping() {
		return jdbc2JavaTypeMapping;
	}

	public void setJdbc2JavaTypeMapping(Map<String, String> jdbc2JavaTypeMapping) {
		this.jdbc2JavaTypeMapping = jdbc2JavaTypeMapping;
	}

	public Map<String, String> getVendorType2JavaTypeMapping() {
		return vendorType2JavaTypeMapping;
	}

	public void setVendorType2JavaTypeMapping(Map<String, String> vendorType2JavaTypeMapping) {
		this.vendorType2JavaTypeMapping = vendorType2JavaTypeMapping;
	}

	/** The name of a java.sql.Types code, e.g. 12 gives "VARCHAR"; null for an unknown code. */
	public String getJdbcTypeName(int typeCode) {
		for (Field f : Types.class.getFields()) {
			try {
				if (f.getType() == int.class && f.getInt(null) == typeCode) {
					return f.getName();
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	/** The Java class name for a column: by vendor type name first, then by JDBC type; null if unmapped. */
	public String getJavaType(String vendorTypeName, int typeCode) {
		if (vendorTypeName != null && vendorType2JavaTypeMapping.containsKey(vendorTypeName)) {
			return vendorType2JavaTypeMapping.get(vendorTypeName);
		}
		String jdbcType = getJdbcTypeName(typeCode);
		return jdbcType == null ? null : jdbc2JavaTypeMapping.get(jdbcType);
	}
}
