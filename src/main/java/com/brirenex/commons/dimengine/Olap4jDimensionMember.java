package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.formatting.Formatter;
import com.brirenex.commons.intset.IntSet;

import java.util.BitSet;

import org.olap4j.Position;

/**
 * An olap4j-backed member of a dimension. Row sets, value, expression and previous/next links are
 * not kept here: the overrides at the bottom return null or ignore their argument.
 */
public class Olap4jDimensionMember extends DimensionMemberImpl {

    /**
     * Set after construction through setDimensionQueryLevel. While it is null, getLabel returns
     * the plain display name and Olap4jTreeNode treats the node's level as visible.
     */
    Olap4jDimensionQueryLevel queryLevel;
    String memberDisplayName;
    String memberRawName;  // may be null
    String memberActualName;

    Position position = null;

    int prePadLeafOffset = 0;

    int queryLevelDepth = 0;

    private boolean lastLevel; // last level member of the parent hierarchy.

    /**
     * Constructs a Olap4jDimensionMember object for the specified member.
     * This is a convenience constructor when there is no special form
     * of the human-readable name.
     *
     * @param type dimension member type
     * @param dim The parent dimension
     * @param memberDisplayName The human-readable name.
     * @param position The position object of the member.
     * @param memberActualName The full hierarchical actual name.
     * @param queryLevelDepth The depth of this level in the query
     * @param last Whether this is the last level of the hierarchy.
     */
    public Olap4jDimensionMember(
        DimensionMember.DimensionMemberType type,
        Olap4jDimension dim, String memberDisplayName,
        Position position, String memberActualName,
        int queryLevelDepth, boolean last) {
      // Passes a null raw name, so getRawName returns null for members built this way.
      this(type, dim, memberDisplayName, null, position, memberActualName, queryLevelDepth, last);
    }

    /**
     * Constructs a Olap4jDimensionMember object for the specified member.
     *
     * @param dim The parent dimension
     * @param memberDisplayName The human-readable name.
     * @param memberRawName The name it will have after querying the database (may be null).
     * @param position The position object of the member.
     * @param last Whether this is the last level of the hierarchy.
     */
    public Olap4jDimensionMember(
        DimensionMember.DimensionMemberType type,
        Olap4jDimension dim, String memberDisplayName, String memberRawName,
        Position position, String memberActualName,
        int queryLevelDepth, boolean last) {
      super(dim);
      this.setType(type);
      this.memberDisplayName = memberDisplayName;
      this.memberRawName = memberRawName;
      this.position = position;
      this.memberActualName = memberActualName;
      this.queryLevelDepth = queryLevelDepth;
      this.lastLevel = last;
    }

    /**
     * Returns the label of this member.  The label may not be
     * unique among members in this dimension.
     * Overrides {@link com.brirenex.commons.dimengine.DimensionMemberImpl#getLabel(com.brirenex.commons.dimengine.formatting.Formatter)}
     *
     * @param formatter The formatter (may be null).
     * @return String label of this member.
     */
    @Override
    public String getLabel(Formatter formatter) {
      // A recursive level appends its level number, e.g. "Employees" at recursive level 3 gives
      // "Employees-3". When the number is unknown it stays 0, giving "Employees-0". The formatter
      // is not used.
      if( queryLevel != null ){
        if( queryLevel.isRecursive() ){
          return getName()+"-"+queryLevel.getRecursiveLevelNumber(); //'actual' recursive level
        }
      }
      return getName();
    }

    @Override
    public String getName() {
      return memberDisplayName;
    }

    public String getRawName() {
      return memberRawName;
    }

    public String getDebugName() {
      // Always uses the SINGLE_VALUE form with depth 0, so the debug name equals the display name.
      // Subclasses override this to add their type suffix.
      return createDebugName(DimensionMember.DimensionMemberType.SINGLE_VALUE,memberDisplayName,0);
    }

    public String getActualName() {
      return memberActualName;
    }

    // Returns the name of this member's type.
    public String getDimensionMemberTypeName() {
      return this.getDimensionMemberType().getDimensionMemberTypeName();
    }

    public void setDimensionQueryLevel(Olap4jDimensionQueryLevel queryLevel) {
      this.queryLevel = queryLevel;
    }

    @Override
    public boolean containsAll() {
      return false;
    }

    /**
     * Olap4jTreeNode.isExpanded forces expansion only when isAll is true, so plain members follow
     * the node's own expanded flag.
     */
    @Override
    public boolean isAll() {
      return false;
    }

    @Override
    public boolean isLastLevel(){
      return lastLevel;
    }

    public void setPosition(Position ps) {
      this.position = ps;
    }

    public Position getPosition() {
      return position;
    }

    public void setPrePadLeafOffset(int i){
        this.prePadLeafOffset = i;
    }

    public int getPrePadLeafOffset(){
        return prePadLeafOffset;
    }

    public int getQueryLevelDepth(){
        return queryLevelDepth;
    }


    /**
     * Builds the key returned by Olap4jTreeNode.getKey. It is the display name, then "_" and the
     * type name, and placeholders also add their depth. For example, "x" as a placeholder at depth
     * 2 gives "x_" + placeholder type name + "_2".
     */
    static String createDebugName(DimensionMember.DimensionMemberType type, String memberDisplayName, int depth){
      String nodeName = null;
      DimensionMember.DimensionMemberType olap4jType = type;
      switch (olap4jType){
        case ALL:
          nodeName = memberDisplayName + "_" + DimensionMember.DimensionMemberType.ALL.getDimensionMemberTypeName();
          break;
        case PARENT:
          nodeName = memberDisplayName + "_" + DimensionMember.DimensionMemberType.PARENT.getDimensionMemberTypeName();
          break;
        case EMPTY_PLACEHOLDER:
          nodeName = memberDisplayName + "_" + DimensionMember.DimensionMemberType.EMPTY_PLACEHOLDER.getDimensionMemberTypeName() + "_" + String.valueOf( depth );
          break;
        case SINGLE_VALUE: // this is the value for all non-olap4j-specific nodes...
          nodeName = memberDisplayName;
          break;
        // Types other than these four, such as QUERY_LEVEL or MEASURE, throw instead of producing
        // a key.
        default:
          throw new RuntimeException("UNKNOWN Olap4jDimensionMemberType '" + olap4jType.getDimensionMemberTypeName() +"' for memberDisplayName='"+memberDisplayName+"'");
      }
      return nodeName;
    }

 /**
     * Factory method to create Olap4jDimensionMember objects of the appropriate type.  The actual name of member
     * may be null - for example in Parent or {@code EMPTY_PLACEHOLDER} dimension members this will probably be null.
     * @param type DimensionMemberType
     * @param dim Olap4jDimension implementation adapter
     * @param rootName 'root' name (olap4j memberDisplayName)
     * @param depth depth
     * @param position Olap4j Position object
     * @param memberActualName the Olap4j member 'true' name.  Namely member.getName().
     * @param queryLevelDepth The depth of this level in the query
     * @param last Whether this is the last level of the hierarchy.
     * @return Olap4jDimensionMember (and subclasses)
     */
    static Olap4jDimensionMember newOlap4jDimensionMember(
        DimensionMember.DimensionMemberType type,
        Olap4jDimension dim, String rootName,
        int depth, Position position, String memberActualName,
        int queryLevelDepth, boolean last
    ) {
      // Same as the factory below, with a null raw name.
      return newOlap4jDimensionMember(type, dim, rootName,
          /* memberRawName = */ null,
          depth, position, memberActualName, queryLevelDepth, last);
    }

    /**
     * Creates a new Olap4jDimensionMember.
     * @param type DimensionMemberType
     * @param dim Olap4jDimension implementation adapter
     * @param rootName human readable 'root' name (olap4j memberDisplayName)
     * @param rawName name before formatting
     * @param depth depth
     * @param position Olap4j Position object
     * @param memberActualName the Olap4j member 'true' name. Namely member.getName().
     * @param queryLevelDepth The depth of this level in the query
     * @param last Whether this is the last level of the hierarchy.
     * @return Olap4jDimensionMember (and subclasses)
     */
    static Olap4jDimensionMember newOlap4jDimensionMember(
        DimensionMember.DimensionMemberType type,
        Olap4jDimension dim, String rootName, String rawName,
        int depth, Position position, String memberActualName,
        int queryLevelDepth, boolean last
    ) {
      Olap4jDimensionMember dm = null;

      // Only SINGLE_VALUE keeps rawName and last. ALL drops both, PARENT keeps only dim and name,
      // and EMPTY_PLACEHOLDER has no dimension and uses depth instead of a position. QUERY_LEVEL
      // is not built here and ends in the exception.
      switch (type){
        case ALL:
          dm = new Olap4jAllDimensionMember(dim, rootName,
                position, memberActualName, queryLevelDepth);
          break;
        case PARENT:
          dm = new Olap4jParentDimensionMember(dim, rootName);
          break;
        case EMPTY_PLACEHOLDER:
          dm =  new Olap4jPlaceHolderDimensionMember(rootName, depth);
          break;
        case SINGLE_VALUE: // this is the value for all non-olap4j-specific 'member' objects which can be children of a dimension...
          dm = new Olap4jDimensionMember(type, dim, rootName, rawName, position, memberActualName, queryLevelDepth, last);
          break;
        default:
          throw new RuntimeException("UNKNOWN Olap4jDimensionMemberType '" + type.getDimensionMemberTypeName() +"' for memberDisplayName='"+rootName+"'");
      }
      return dm;
    }

    /**
     * The DimensionMemberImpl operations from here down have no olap4j data behind them. Getters
     * return null and setters ignore their argument.
     */
    @Override
    public Categorizer getCategorizer() {
        return null;
    }

    @Override
    public void setLabel(String label) {
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public IntSet getRowSet() {
        return null;
    }

    /**
     * The argument is ignored, so getRowSet still returns null afterwards.
     */
    public void setRowSet(BitSet rowSet) { }

    @Override
    public Expression getExpression(ExpressionEvaluator eval) {
        return null;
    }

    @Override
    public void setPrevious(DimensionMember previous) {
    }

    @Override
    public DimensionMember getPrevious() {
        return null;
    }

    @Override
    public void setNext(DimensionMember next) {
    }

    @Override
    public DimensionMember getNext() {
        return null;
    }

    /**
     * Every member compares equal to every other, so a stable sort by compareTo keeps the existing
     * order.
     */
    @Override
    public int compareTo(DimensionMember dm) {
        return 0;
    }

}
