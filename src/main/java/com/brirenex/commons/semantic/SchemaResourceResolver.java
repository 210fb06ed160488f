package com.brirenex.commons.semantic;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;

/**
 * 
 * Objects implementing this interface have the ability to dereference ids of schema resources.
 */
public interface SchemaResourceResolver {
	// Basic schema Resource resolution; use these to resolve id's into objects
	public ObjectType getObjectType(String id);
	public ResourceObject getResourceObjectById(String id);

	/**
	 * Evaluator for expressions used by the resources of the schema below.
	 */
	public ExpressionEvaluator getEvaluator();

	public String toXML(AbstractSemanticLayerDataSet sds);
	
	public DataSourceResolver getDefaultDataSourceResolver();
	
	/**
	 * The schema whose resources the ids above are resolved against.
	 */
	public Schema getSchema();
}
