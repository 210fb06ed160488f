package com.brirenex.commons.semantic;

/**
 * A schema resource that is a data set: its fields are child resources.
 */
public interface DataSetResource extends ResourceObject {
}
