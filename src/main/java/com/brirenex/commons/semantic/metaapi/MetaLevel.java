package com.brirenex.commons.semantic.metaapi;

import java.util.List;

/**
 * MetaLevel represents table or group of tables
 */
public interface MetaLevel extends MetaEntity {
    /**
     *
     * @return List of fields from this particular level
     */
    List<MetaItem> getItems();
    /**
     * Sub-levels of the root may be islands, marked by the PROP_IS_ISLAND key.
     */
    List<MetaLevel> getSubLevels();
    MetaItem getItemByProperty(String key, String value, boolean caseSensitive);
}
