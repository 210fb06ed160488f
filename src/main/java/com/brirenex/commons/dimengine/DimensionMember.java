/*
 * Defines one member of a dimension, such as a single value, a range, a measure or the "All"
 * member. A member reports its label, raw value, the set of row indices it covers and an
 * expression for it. Members are comparable and can be chained through previous/next links so
 * neighbouring members of the same dimension can be walked in order.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.formatting.Formatter;
import com.brirenex.commons.intset.IntSet;

import java.io.Serializable;

public interface DimensionMember extends Comparable<DimensionMember>, Serializable {

    /**
     * Each constant's type name is the same text as the constant itself.
     */
    enum DimensionMemberType {
        ALL("ALL"),
        SINGLE_VALUE("SINGLE_VALUE"),
        MEASURE("MEASURE"),
        PARENT("PARENT"),
        EMPTY_PLACEHOLDER("EMPTY_PLACEHOLDER"),
        QUERY_LEVEL("QUERY_LEVEL"),
        NAKED("NAKED"),
        MULTI_VALUE("MULTI_VALUE"),
        OTHER("OTHER"),
        RANGE("RANGE");
        private String typeName;
        DimensionMemberType(String typeName){
            this.typeName = typeName;
        }
        public String getDimensionMemberTypeName(){
            return typeName;
        }

    }

    /**
     * Name carried by the aggregate "All" member.
     */
    public static final String ALL_MEMBER_ACTUAL_NAME = "(All)";

    public DimensionMemberType getDimensionMemberType();

    public Dimension getDimension();

    public Categorizer getCategorizer();

    public void setLabel(String label);

    public String getLabel(Formatter formatter);

    public String getName();

    public Object getValue();

    public IntSet getRowSet();

    public boolean isLastLevel();

    public boolean containsAll();

    public boolean isAll();

    public boolean isMeasure();

    public Expression getExpression(ExpressionEvaluator expressionEvaluator);

    public int compareTo(DimensionMember dimensionMember);

    public void setPrevious(DimensionMember previous);

    public DimensionMember getPrevious();

    public void setNext(DimensionMember next);

    public DimensionMember getNext();

}
