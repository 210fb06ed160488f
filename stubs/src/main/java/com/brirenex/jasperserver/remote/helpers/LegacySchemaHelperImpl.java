package com.brirenex.jasperserver.remote.helpers;

import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.datasource.LegacySchemaHelper;

/**
 * Stand-in for the host server's LegacySchemaHelper implementation (the server is not part of this
 * program): converting domain schemas to and from the host's JSON/DTO form is the server's work,
 * so every member refuses; this program reads and writes the XML form ("1.0").
 */
public class LegacySchemaHelperImpl implements LegacySchemaHelper {

	public Schema jsonToLegacySchema(String jsonStr) {
		throw new UnsupportedOperationException("the JSON schema form is converted by the host server");
	}

	public Schema toLegacySchema(com.brirenex.jasperserver.dto.resources.domain.Schema dtoSchema) {
		throw new UnsupportedOperationException("the DTO schema form is converted by the host server");
	}

	public String legacySchemaToJson(Schema schema) {
		throw new UnsupportedOperationException("the JSON schema form is converted by the host server");
	}

	public com.brirenex.jasperserver.dto.resources.domain.Schema fromLegacySchema(Schema legacySchema) {
		throw new UnsupportedOperationException("the DTO schema form is converted by the host server");
	}
}
