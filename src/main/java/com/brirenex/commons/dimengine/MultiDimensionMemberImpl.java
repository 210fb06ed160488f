/*
 * Member standing for one combination of members from several dimensions. Its value is the list of
 * their names, and its rows are the rows shared by all of them.
 */
package com.brirenex.commons.dimengine;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.formatting.Formatter;
import com.brirenex.commons.intset.IntSet;

import java.util.List;
import java.util.stream.Collectors;

public class MultiDimensionMemberImpl extends DimensionMemberImpl {

    /**
     * Kept in the order given, which is also the order of names in the value.
     */
    private List<DimensionMember> members;

    public MultiDimensionMemberImpl(List<DimensionMember> mems) {
        members = mems;

    }

    @Override
    public Categorizer getCategorizer() {
        return null;
    }

    /**
     * The label is discarded; getLabel returns null regardless.
     */
    @Override
    public void setLabel(String label) {
    }

    @Override
    public String getLabel(Formatter formatter) {
        return null;
    }

    @Override
    public String getName() {
        // The name is the list's text form, for example "[East, Widgets]".
        return this.getValue().toString();
    }

    @Override
    public Object getValue() {
        // Builds a new list of member names on each call.
        return members.stream().map(m -> {
            return m.getName();
        }).collect(Collectors.toList());
        
    }

    @Override
    public IntSet getRowSet() {
        // The null identity makes the first row set the starting value and ANDs each later one
        // into it; an empty member list gives null.
        return members.stream().map(m -> m.getRowSet()).reduce(null, (a,b) -> { return (a == null) ? b : a.and(b) ; });
    }

    @Override
    public boolean isLastLevel() {
        return true;
    }

    @Override
    public boolean containsAll() {
        return false;
    }

    @Override
    public boolean isAll() {
        return false;
    }

    @Override
    public boolean isMeasure() {
        return false;
    }

    @Override
    public Expression getExpression(ExpressionEvaluator eval) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int compareTo(DimensionMember dm) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
