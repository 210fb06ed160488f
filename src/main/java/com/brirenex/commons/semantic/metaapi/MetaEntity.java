/*
 * Declares the property-bag contract shared by levels and fields: named property access, id, label
 * and parent level, with the MetaDataConstants keys inherited.
 */
package com.brirenex.commons.semantic.metaapi;

import java.util.Map;

/**
 * Interface represents level or field
 */
public interface MetaEntity extends MetaDataConstants {
    Map getProperties();
    void addProperty(String name, Object value);
    Object getProperty(String name);
    String getPropertyString(String name);

    String getId();
    String getLabel();

    MetaLevel getParentLevel();
    boolean hasProperty(String key);
}
