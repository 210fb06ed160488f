/*
 * Finds the query field matching a source descriptor's id by parsing the query XML against the
 * schema on the first lookup and caching every field by id for later lookups.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DomainQueryFieldsLookup {
    private final SemanticLayerFactory semanticLayerFactory;
    private final SchemaImpl schema;
    private final String queryText;
    private Map<String, QueryField> fieldsMap;

    public DomainQueryFieldsLookup(SchemaImpl schema, String queryText, SemanticLayerFactory semanticLayerFactory) {
        this.schema = schema;
        this.queryText = queryText;
        this.semanticLayerFactory = semanticLayerFactory;
    }

    public QueryField getQueryField(SourceDescriptor source) {
        if(fieldsMap == null) {
            try {
                // If parsing or listing the fields throws, the cache becomes an empty map, so this
                // and every later lookup returns null without retrying.
                Query query = semanticLayerFactory.getQueryFromXML(queryText, schema);
                fieldsMap = new HashMap<>();
                query.getQueryFields().forEach(queryField-> {
                    // Fields sharing an id overwrite each other, so the last one listed wins.
                    QueryField field = fieldsMap.put(queryField.getId(), queryField);
                });
            } catch (Exception e) {
                fieldsMap = Collections.emptyMap();
            }
        }

        return fieldsMap.get(source.getId());
    }
}
