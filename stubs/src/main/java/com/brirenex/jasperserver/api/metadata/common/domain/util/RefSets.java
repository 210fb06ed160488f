package com.brirenex.jasperserver.api.metadata.common.domain.util;

import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the host server's RefSets (the server is not part of this program): only the members this code calls.
 */
public class RefSets {

    /** All sources of all the references. */
    public static Set<SourceDescriptor> collectSources(Iterable<? extends ReferenceDescriptor> references) {
        Set<SourceDescriptor> result = new LinkedHashSet<>();
        for (ReferenceDescriptor reference : references) {
            result.addAll(reference.getSources());
        }
        return result;
    }
}
