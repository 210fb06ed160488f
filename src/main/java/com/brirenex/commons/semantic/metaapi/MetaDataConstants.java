/*
 * Declares the string keys under which metadata entities store their properties, plus a few fixed
 * values such as the join side markers. MetaEntity extends this interface, so every entity
 * implementation can use the keys unqualified, as CalculatedFieldImpl does with the item, island,
 * expression and type keys. Some keys share one string, so the paired names read and write the
 * same property.
 */
package com.brirenex.commons.semantic.metaapi;

/**
 * MetaDataConstants - currently defines property names only.
 * JDBC - shorthand for JDBC data sources.
 */
public interface MetaDataConstants {
    // property names
    String JDBC_TYPE = "JdbcType";
    String JAVA_TYPE = "JavaType";
    String DATASOURCE_VENDOR = "DSVendor";
    String DATASOURCE_VERSION = "DSVersion";
    String NAME_QUOTE_CHAR = "NameQuoteChar";
    String VALUE_QUOTE_CHAR = "ValueQuoteChar";
    String DB_SCHEMAS = "DB_SCHEMAS";
    String DB_CATALOGS = "DB_CATALOGS";
    String SCHEMA = "SCHEMA";
    String CATALOG = "CATALOG";
	String ALL_SCHEMAS = "ALL_SCHEMAS";
	String ALL_TABLES_IN_ONE_SCHEMA = "ALL_TABLES_IN_ONE_SCHEMA";

    // property names
    String RESOURCE_ID = "resourceId" ;
    String CROSS_TABLE_FIELDS_LEVEL_ID = "crossTableFieldsLevel";

	// property names
     String PROP_DATA_SOURCE = "dataSource";
     String PROP_DATA_SOURCE_ID = "datasourceId";
     String PROP_DATA_SOURCE_REPO_ID = "repoId";
     String PROP_TABLE = "table";
     String PROP_ITEM_ID = "itemId";
     String PROP_ORIGINAL_ID = "originalId";
     String PROP_FIELD_DB_NAME = "fieldDbName";
     /**
      * Same string as JAVA_TYPE, and PROP_JDBC_TYPE equals JDBC_TYPE, so either name of a pair
      * addresses one property.
      */
     String PROP_JAVA_TYPE = "JavaType";
     String PROP_JDBC_TYPE = "JdbcType";

     // Data set types
     String PROP_DATA_SET_TYPE = "dataSetType";
     String PROP_QUERY = "query";
     String PROP_QUERY_LANGUAGE = "queryLanguage";
     String PROP_DATA_SET_EXPRESSION = "expression";


     /**
      * checkAllTablesIsJoined treats a root sublevel as an island when this key is present at all;
      * its value is not read.
      */
     String PROP_IS_ISLAND = "isIsland";
     String PROP_IS_CONSTANT = "isConstant";
    /**
     * When set on an item, this id replaces the parent level's itemId as the prefix of the item's
     * expression id.
     */
    String PROP_ISLAND_ID = "islandId" ;

     String PROP_JR_DESCRIPTION = "jr.description";

     String PROP_IS_INVALID = "isInvalid";

    // property related to design time information (when design dataset is created)
    String PROP_DIMENSION_OR_MEASURE = "dimensionOrMeasure";
    String PROP_DEFAULT_MASK = "defaultMask";
    String PROP_DEFAULT_AGGREGATION_FUNCTION = "defaultAggregationFunction";

    // attributes of datasource
    String PROP_SUPPORTS_MIXED_CASE_QUOTED_IDENTIFIERS = "supportsMixedCaseQuotedIdentifiers";
    String PROP_SUPPORTS_FULL_OUTER_JOINS = "supportsFullOuterJoins";

    // constants
     String PK_SIDE = "PKSide" ;
     String FK_SIDE = "FKSide" ;
     String FIELD_JAVA_TYPE = "type" ;
}
