package com.brirenex.commons.semantic;

import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.util.Set;

/**
 * Interface to be implemented by resolvers able to return the list of resources (and sources) referred upon by given 
 * reference descriptors.
 */
public interface ReferenceDescriptorSourcesResolver {

	/**
	 * Returns the list of resource (and sources) referred upon by the given reference descriptor.
	 */
	Set<SourceDescriptor> resolveSources(ReferenceDescriptor descriptor);
}
