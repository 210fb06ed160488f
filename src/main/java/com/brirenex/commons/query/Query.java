package com.brirenex.commons.query;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.Field;

import java.util.List;
import java.util.Map;

/**
 * ClassName:Query.java
 * <p/>
 * All types of queries that are expected to be used on AdhocMetadata should implement this Interface
 */
public interface Query {
  /**
   *
   * @return List of Field objects that are in the result set of this query object.
   */
  List<Field> getFieldList();

  /**
   * @return List of Field objects that are in the result set of this query object. Includes fields from joins if metadata provided
   */
  List<Field> getFieldList(AdhocMetadata metadata);

  /**
   * @return List of Field objects that are in the result set of this query object.
   */
  List<Field> getFieldList(AdhocMetadata metadata, boolean forceFlat);

  /**
   *
   * @param name name of the field that will be returned
   * @return the Field object that has the same name as parameter
   */
  Field getField(String name);

  /**
   * Row cap with its own setter. getOffset and getLimit describe paging separately.
   */
  int getMaxReturnedRows();

  void setMaxReturnedRows(int maxReturnedRows);

  /**
   * @return The group of parameter name-value pairs to use when executing the internal queries
   */
  Map<String, Object> getParameters();

  /**
   * Parameters are name-value pairs used when the internal queries run.
   */
  void setParameters(Map<String, Object> parameters);

  /**
   * Takes a map in the same name-value form as getParameters.
   */
  void addParameters(Map<String, Object> params);

  /**
   * hasEmptyAllLevel's answer can change depending on whether offset and limit are set.
   */
  int getOffset();

  int getLimit();

  /**
   * This can change depending on whether these are set, or if pageCriteria is used.
   *
   * @return true if there is a "totals row", or a row of grand total for the dataset
   */
  boolean hasEmptyAllLevel();
  
  /**
   * This should be replaced by isFlat() below
   * 
   * @return true if I'm a details query returning leaf nodes, groups not included
   */
  @Deprecated
  boolean isDetailsIncluded();
  
  /**
   * @return true if I should return a flat non-hierarchical results set
   */
  boolean isFlat();
  /**
   * Scans the query model and makes a high level decision regarding which type of query shoud be run
   *
   * @param metadata Normalize will look up dates in the metadata model
   */

  void normalize(AdhocMetadata metadata) throws Exception;

  boolean hasMeasures();

  /**
   * The query's key as a String.
   */
  String getKey();

  /**
   * We'll first check the grouping fields and use the first date field there or  the first field in row fields.
   *
   * @return The first date field present in the query or null if none found
   */
  String findDateField() throws Exception;

  /**
   * Checks for date or temporal aggregates in the group fields or the row fields.
   *
   * @return true if such an aggregate is present
   */
  boolean containsDateTimeAggregate();

}
