package com.brirenex.commons.query;

import com.brirenex.commons.formula.Field;

import java.util.List;

/**
 * Adds the result-field list and the group-by list on top of Query.
 */
public interface FlatQuery extends Query {
  /**
   *
   * @return List of Field objects that are in the result set of this query object.
   */
  List<Field> getResultFieldList();

  /**
   *
   * @return List of group by fields
   */
  List<Field> getGroupList();
}
