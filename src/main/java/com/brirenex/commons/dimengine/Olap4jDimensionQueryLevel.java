package com.brirenex.commons.dimengine;

/**
 * A member standing for a query level rather than a data value. Olap4jTreeNode.isLevelVisible
 * reads isVisible from it for nodes whose member has this level set.
 */
public class Olap4jDimensionQueryLevel extends Olap4jDimensionMember {

    private boolean isRecursive = false;
    /**
     * 0 means the recursive level number is not known; getLabel then appends "-0".
     */
    private int recursiveLevelNumber = 0;
    private boolean isVisible = true;

    public Olap4jDimensionQueryLevel(
      Olap4jDimension dimension, String actualName, int queryLevelDepth,
      boolean isLast, boolean isVisible){
      // Empty display name and null position. Because the position is null,
      // Olap4jTreeNode.walkTree skips nodes holding this member.
      super(
        DimensionMember.DimensionMemberType.QUERY_LEVEL,
        dimension, "", null, actualName, queryLevelDepth, isLast);
      this.isVisible = isVisible;
    }

    /**
     * Determine if this candidate level member matches the data from the specified params,
     * and return true/false...
     *
     * Note - assuming all input params are 'valid'.
     *
     * @param candidate - this is the Olap4jDimensionQueryLevel object to compare
     * @param actualName - this is the raw Olap4j member.getName()
     * @param queryLevelDepth - this is the queryLevelDepth for the Olap4j Level object
     * @return true if we believe they both represent the same Olap4j Level
     */
    public static boolean levelMatches(Olap4jDimensionQueryLevel candidate, String actualName, int queryLevelDepth){
        // Name and query depth must both match, so the same name at another depth is a different
        // level. Any candidate type other than QUERY_LEVEL throws.
        switch (candidate.getDimensionMemberType()){
          case QUERY_LEVEL:
            return (candidate.getActualName().equals(actualName) &&
              (candidate.getQueryLevelDepth() == queryLevelDepth)
             );
          default:
            throw new RuntimeException("UNHANDLED  Olap4jDimensionMemberType '" + candidate.getDimensionMemberTypeName() +"' in levelMatches ! ");
        }
    }

    public void setRecursive(boolean isRecursive){
      this.isRecursive = isRecursive;
    }

    public boolean isRecursive(){
      return isRecursive;
    }

    /**
     * Sets the level number of a recursive level, when it is known.
     *
     * @param recursiveLevelNumber The level of this recursive iteration.
     */
    public void setRecursiveLevelNumber(int recursiveLevelNumber){
      this.recursiveLevelNumber = recursiveLevelNumber;
    }

    /**
     * Recursive levels return a 'actual recursive level number' when it can be determined.
     * When this is not available it will be '0'.
     *
     * @return the level number of this Level if it is a recursive level
     */
    public int getRecursiveLevelNumber(){
      return recursiveLevelNumber;
    }

    public boolean isVisible(){ return isVisible; }
}
