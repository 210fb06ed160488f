/*
 * Turns a set of id strings into an immutable set of source descriptors, one
 * SourceDescriptor.of(id) per id in iteration order; an empty input gives an empty set.
 */
package com.brirenex.commons.adhoc;

import com.google.common.collect.ImmutableSet;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.util.Set;

public class DependencyDescriptorUtils {
    public static ImmutableSet<SourceDescriptor> toDependencyDescriptors(Set<String> ids) {
        ImmutableSet.Builder<SourceDescriptor> result = new ImmutableSet.Builder<>();
        for (String id : ids) {
            result.add(SourceDescriptor.of(id));
        }
        return result.build();
    }
}
