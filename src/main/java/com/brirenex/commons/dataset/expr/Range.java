/*
 * Expression for an interval between two sub-expressions, with flags for whether each bound is
 * included, both defaulting to true. It renders as the two bounds joined by a colon in
 * parentheses, for example (1:5) when the bounds print as 1 and 5. Its bounds are also exposed as
 * properties named start and end.
 */
package com.brirenex.commons.dataset.expr;

public class Range implements Expression {
    private Expression start;
    private Expression end;

    private boolean includeStart = true;
    private boolean includeEnd = true;

    public Range() {
    }

    public Range(Expression start, Expression end) {
        setStart(start);
        setEnd(end);
    }

    public Expression.ExpressionType getExpressionType() { return Expression.ExpressionType.RANGE; }

    public ObjectType getObjectType() {
        return ObjectType.RANGE;
    }

    /**
     * Null unless both bounds exist and share an object type, in which case that shared type is
     * returned.
     */
    public ObjectType getMemberType() {
        if (getStart() == null || getEnd() == null || !getStart().getObjectType().equals(getEnd().getObjectType()))
            return null;
        return getStart().getObjectType();

    }

    private String separator() {
        return ":";
    }

    public String toString() {
        return "(" + getStart() + separator() + getEnd() + ")";
    }

    /**
     * Both bounds must be non-null here, unlike toString, which prints a missing bound as null.
     */
    public String toTranslatedString() {
        return "(" + getStart().toTranslatedString() + separator() + getEnd().toTranslatedString() + ")";
    }

    public Expression getProperty(String s) {
        if (s.equals("start")) return getStart();
        if (s.equals("end")) return getEnd();
        return null;
    }

    public Expression getStart() {
        return start;
    }

    public void setStart(Expression start) {
        this.start = start;
    }

    public Expression getEnd() {
        return end;
    }

    public void setEnd(Expression end) {
        this.end = end;
    }

    public boolean isIncludeStart() {
        return includeStart;
    }

    public boolean isIncludeEnd() {
        return includeEnd;
    }

    public void setIncludeStart(boolean includeStart) {
        this.includeStart = includeStart;
    }

    public void setIncludeEnd(boolean includeEnd) {
        this.includeEnd = includeEnd;
    }

    /**
     * Both bounds must be set; matching Java types are returned as they are, and differing ones
     * fall back to java.lang.Object.
     */
    public String getJavaType() {
        if (start.getJavaType().equals(end.getJavaType()))
            return start.getJavaType();
        return "java.lang.Object";
    }

    /**
     * A range has no single value of its own.
     */
    public Object getValue() {
        return null;
    }

    /**
     * Only the bounds take part in hashing and equality; the include flags are ignored, so ranges
     * differing only in inclusiveness compare equal.
     */
    public int hashCode() {
        return (start != null ? start.hashCode() : 0) + 17 * (end != null ? end.hashCode() : 0);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Range range = (Range) o;
        if (start != null ? !start.equals(range.start) : range.start != null) return false;
        if (end != null ? !end.equals(range.end) : range.end != null) return false;
        return true;
    }
}
