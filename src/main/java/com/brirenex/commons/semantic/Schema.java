package com.brirenex.commons.semantic;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolver;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public interface Schema {

    /**
     * get the datasources
     *
     * @return Map where the key is the name of the datasource, the value is the attached (repository) DataSource
     */
    Map<String,ResourceReference> getDatasources();

    /**
     * set the datasources
     *
     * @param datasources Map where the key is the name of the datasource, the value is the attached (repository) DataSource
     */
    void setDatasources(Map<String,ResourceReference> datasources);

    List<DataSourceElement> getDataSourcesTag();

	String getVersion();

    /**
     * The version as a number, so versions can be compared numerically rather than as text.
     */
    BigDecimal getVersionAsBigDecimal();

	List<ItemGroup> getDataIslands();
	
	PresentationObjects getPresentationObjectsHolder();
	
	ResourceObject getResourceObjectsHolder();

    Map<String, String> getResourcesToSchemaKeys();

	// resolve the data set for the requested items
	AbstractSemanticLayerDataSet resolveDataSet(List<Item> items);

    String translateFilter(String filterString);

    SecurityDefinition getSecurityDefinition();
    void setSecurityDefinition(SecurityDefinition securityDefinition);

    /**
     * SemanticLayerDataSourceService sets a resolver only when the data source has a security
     * file, so this may be null.
     */
    SemanticLayerSecurityResolver getSecurityResolver();
    void setSecurityResolver(SemanticLayerSecurityResolver securityResolver);

	ExpressionEvaluator getEvaluator();

	Schema createDerivedSchema();

	/*
     * Adds a resource to the schema
	 */
	void addResource(ResourceObject res);

	/**
	 * Call the first before writing this schema to XML and the second right after reading one from
	 * XML.
	 */
	void beforeXMLSerializationPreparation();
	void afterXMLDeserializationPreparation();

}
