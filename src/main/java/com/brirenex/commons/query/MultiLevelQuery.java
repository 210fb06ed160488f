package com.brirenex.commons.query;

import java.util.List;

/**
 * The levels come back as a read-typed list of MultiLevelLevel subtypes.
 */
public interface MultiLevelQuery extends Query {

  /**
   * @return the levels of this query
   */
  public List<? extends MultiLevelLevel> getLevels();

}
