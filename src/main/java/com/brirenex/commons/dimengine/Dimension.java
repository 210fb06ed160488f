/*
 * Exposes a dimension's type and field name, its members by index or iterator, its size, getAll's
 * member and whether it is included.
 */
package com.brirenex.commons.dimengine;

import java.util.Iterator;

public interface Dimension {

    public String getType();

    public String getFieldName();

    public DimensionMember getMember(int i);

    public Iterator<DimensionMember> iterator();

    public int size();

    public DimensionMember getAll();

    public boolean isIncludeAll();

}
