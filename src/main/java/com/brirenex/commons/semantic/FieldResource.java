/*
 * Describes a field resource by its database name, its object type and a map of properties; the
 * properties map has no setter.
 */
package com.brirenex.commons.semantic;

import com.brirenex.commons.dataset.expr.ObjectType;

import java.util.Map;

public interface FieldResource extends ResourceObject {

	public abstract String getFieldDBName();

	public abstract void setFieldDBName(String fieldId);

	public abstract ObjectType getObjectType();

	public abstract void setObjectType(ObjectType objectType);

	public abstract Map getProperties();

}
