package com.brirenex.commons.semantic.metaapi;

import java.util.List;
import java.util.Map;

/**
 * Interface for accessing metadata
 */
public interface MetaData {
    /**
     * Gets the root level of the metadata hierarchy
     * @return root level
     */
    MetaLevel getRootLevel();

    /**
     * Gets metadata relations (joins between data sources)
     */
    List getRelations();

    /**
     * Gets the metadata properties
     * @return Map of properties
     */
    Map getProperties();

    /**
     * Gets entity (property) by ID
     * @param id entity ID
     * @return MetaEntity with given ID
     */
    MetaEntity getEntityById(String id);

    /**
     * Get entity (property) by ID ignoring case
     * @param idIgnoreCase entity ID, compared case-insensitively
     */
    MetaEntity getEntityByIdIgnoreCase(String idIgnoreCase);

    /**
     * Adds a MetaEntity to the metadata by its ID
     * @param metaEntity entity to add
     */
    void addMetaEntityToMap(MetaEntity metaEntity);

}
