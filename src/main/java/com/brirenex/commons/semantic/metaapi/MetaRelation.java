package com.brirenex.commons.semantic.metaapi;

import java.util.Map;

/**
 * A relation (join) between two entities, e.g. a primary key column and a foreign key column
 */
public interface MetaRelation {
    MetaEntity getLeftEntity();
    MetaEntity getRightEntity();
    Map getProperties();
}
