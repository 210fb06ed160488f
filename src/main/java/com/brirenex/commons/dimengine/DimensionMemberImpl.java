/*
 * Holds the dimension, member type and previous/next links shared by concrete members. Subclasses
 * set the type through setType. The dimension is transient, so it is not serialized and stays null
 * after deserialization until setDimension is called.
 */
package com.brirenex.commons.dimengine;

public abstract class DimensionMemberImpl implements DimensionMember {
    private transient DimensionImpl dim;
    private DimensionMemberType type;

    private DimensionMember previous;
    private DimensionMember next;

    public DimensionMemberImpl() {
    }

    public DimensionMemberImpl(DimensionImpl dim) {
        this.dim = dim;
    }

    protected void setType(DimensionMemberType type) {
        this.type = type;
    }

    protected void setDimension(DimensionImpl dim) {
        this.dim = dim;
    }

    public Dimension getDimension() {
        return dim;
    }

    public DimensionMemberType getDimensionMemberType() {
        return type;
    }

    @Override
    public boolean isMeasure() {
        // Throws NullPointerException if setType has never been called.
        return type.equals(DimensionMemberType.MEASURE);
    }

    @Override
    public void setPrevious(DimensionMember previous) {
        this.previous = previous;
    }

    @Override
    public DimensionMember getPrevious() {
        return previous;
    }

    @Override
    public void setNext(DimensionMember next) {
        this.next = next;
    }

    @Override
    public DimensionMember getNext() {
        return next;
    }
}
