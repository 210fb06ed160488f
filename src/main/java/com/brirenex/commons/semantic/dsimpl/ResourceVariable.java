/*
 * A Variable that stands for a resource of a semantic-layer data set. It finds that resource by
 * trying its full name first and then its bare name. The resource it finds decides its object type
 * and its Java type. Each property access creates a child variable over the same data set, with
 * this variable as its parent.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.ResourceObject;

public class ResourceVariable extends Variable {

	private AbstractSemanticLayerDataSet dataSet;
	

	public ResourceVariable(AbstractSemanticLayerDataSet dataSet, String name, ResourceVariable parent) {
		super(name);
		this.dataSet = dataSet;
		setParent(parent);
	}

	public ResourceVariable(AbstractSemanticLayerDataSet dataSet, String name) {
		this(dataSet, name, null);
	}

	/**
	 * Returns null when neither the full name nor the bare name matches a resource in the data
	 * set.
	 */
	public ResourceObject getResource() {		
		ResourceObject obj = dataSet.getResourceObjectById(getFullName());
		if (obj == null) {
			obj = dataSet.getResourceObjectById(getName());
		}
		return obj;
	}

    @Override
    public ObjectType getObjectType() {
	    ResourceObject r = getResource();
	    // A data set resource maps to DATASET, and a field's declared type is turned into an
	    // object type by the evaluator. Anything else, including no resource at all, falls back to
	    // the Variable default.
	    if (r instanceof AbstractSemanticLayerDataSet) return ObjectType.DATASET;
	    if (r instanceof SemanticLayerField) {
	        SemanticLayerField f = (SemanticLayerField) r;
            return getEvaluator().getObjectType( f.getType() );
        }
        return super.getObjectType();
    }

    @Override
	public String getJavaType() {
		ResourceObject r = getResource();
		if (r instanceof SemanticLayerField) {
			return ((SemanticLayerField)r).getType();
		}
		return null;
	}

	/**
	 * Loads the class named by the field's type. It yields null when there is no field type or the
	 * class cannot be found, so callers must handle null.
	 */
	public Class<?> getJavaClass() {
		String type = getJavaType();
		if ( type != null) {
			try {
				return Class.forName(type);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public Expression.ExpressionType getExpressionType() {
		return super.getExpressionType();
	}


	public GenericDataSet getDataSet() {
		return dataSet;
	}

	@Override
	public Expression getProperty(String name) {
		// A new child is built on every call, so repeated lookups of the same property give
		// distinct objects.
		return new ResourceVariable(dataSet, name, this);
	}

	
}
