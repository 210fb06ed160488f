package com.brirenex.ji.semantic.action;

import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The domain wizard's work in progress, kept in the HTTP session between requests: the data
 * source being made or edited, its service, schema file and parsed schema, the ids of the
 * schema's data sources, the chosen repository data sources and the mapping between the two.
 */
public class SLDatasourceSessionHolder implements Serializable {
    private ExecutionContext exContext;
    private SemanticLayerDataSource slds;
    private SemanticLayerDataSourceService service;
    private FileResource schemaResource;
    private Schema schema;
    private Set<String> schemaDatasources;
    private Set selectedDatasources;
    private Map<String, ResourceReference> mappedDatasources;

    public ExecutionContext getExContext() { return exContext; }
    public void setExContext(ExecutionContext exContext) { this.exContext = exContext; }
    public SemanticLayerDataSource getSlds() { return slds; }
    public void setSlds(SemanticLayerDataSource slds) { this.slds = slds; }
    public SemanticLayerDataSourceService getService() { return service; }
    public void setService(SemanticLayerDataSourceService service) { this.service = service; }
    public FileResource getSchemaResource() { return schemaResource; }
    public void setSchemaResource(FileResource schemaResource) { this.schemaResource = schemaResource; }
    public Schema getSchema() { return schema; }
    public void setSchema(Schema schema) { this.schema = schema; }
    /** Ids of the data sources the schema names. */
    public Set<String> getSchemaDatasources() { return schemaDatasources; }
    public void setSchemaDatasources(Set<String> schemaDatasources) { this.schemaDatasources = schemaDatasources; }
    /** URIs of the repository data sources chosen for the domain. */
    public Set getSelectedDatasources() { return selectedDatasources; }
    public void setSelectedDatasources(Set selectedDatasources) { this.selectedDatasources = selectedDatasources; }
    /** Schema data source ids mapped to repository data sources. */
    public Map<String, ResourceReference> getMappedDatasources() { return mappedDatasources; }
    public void setMappedDatasources(Map<String, ResourceReference> mappedDatasources) { this.mappedDatasources = mappedDatasources; }
}
