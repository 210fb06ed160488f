/*
 * Exposes the SLSchemaTreeDataProvider tree under its own type, passing the root list, label
 * resolver and constant resource ids straight through unchanged.
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.semantic.SchemaLabelResolver;

import java.util.List;
import java.util.Set;

public class AdhocSLSchemaTreeDataProvider extends SLSchemaTreeDataProvider{


	public AdhocSLSchemaTreeDataProvider(List rootList,
			SchemaLabelResolver labelResolver, Set<String> constantsResourceIds) {
		super(rootList, labelResolver, constantsResourceIds);
	}

}
