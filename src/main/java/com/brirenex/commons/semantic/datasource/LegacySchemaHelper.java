/*
 * Converts in both directions between the legacy Schema, its JSON text and the DTO domain schema.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.datarator.Join;
import com.brirenex.commons.semantic.Schema;

public interface LegacySchemaHelper {

    /**
     * Default join weight, read from a newly built Join when this interface initializes.
     */
    int DEFAULT_WEIGHT = (new Join()).getWeight();

    Schema jsonToLegacySchema(String jsonStr);
    Schema toLegacySchema(com.brirenex.jasperserver.dto.resources.domain.Schema dtoSchema);
    String legacySchemaToJson(Schema schema);
    com.brirenex.jasperserver.dto.resources.domain.Schema fromLegacySchema(Schema legacySchema);

}
