package com.brirenex.jasperserver.api.metadata.common.domain.util;

import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

/**
 * Stand-in for the host server's SrcSets (the server is not part of this program): only the members this code calls.
 */
public class SrcSets {

    /** True when any of the sources is not resolved. */
    public static boolean hasUnresolved(Iterable<SourceDescriptor> sources) {
        for (SourceDescriptor source : sources) {
            if (!source.isResolved()) {
                return true;
            }
        }
        return false;
    }
}
