package com.brirenex.commons.semantic.metaapi;

import com.brirenex.commons.dataset.expr.ObjectType;

/**
 * MetaItem represents a field (column) of a level
 */
public interface MetaItem extends MetaEntity {
    ObjectType getType();
}
