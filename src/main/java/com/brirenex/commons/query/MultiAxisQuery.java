package com.brirenex.commons.query;

import com.brirenex.commons.adhoc.AdhocField;

import java.util.List;

public interface MultiAxisQuery extends Query {

  /**
   * The axes as a list; getRowAxis and getColumnAxis return the row and column axes directly.
   */
  List<QueryAxis> getAxes();

  void setAxes(List<QueryAxis> axes);

  QueryAxis getRowAxis();

  QueryAxis getColumnAxis();
  

  /**
   * @return true if selecting a particular member should implicitly remove all other members higher in its hierarchy
   */
  boolean isHideAllForSingleMember();

  /**
   * Find a reported measure by name
   *
   * @param nameToFind
   * @return matching measure
   */
  AdhocField findMeasure(String nameToFind);

  /**
   * will hide rows that do not have any values in measures
   * 
   * @return hideEmptyRows
   */
  boolean getHideEmptyRows();

  /**
   * Takes the group's String name.
   */
  boolean isGroupUsed(String groupName);

}
