package com.brirenex.jasperserver.api.metadata.common.domain;

import com.google.common.collect.ImmutableSet;

/**
 * Stand-in for the host server's ReferenceDescriptor (the server is not part of this program): only the members this code calls.
 * Something with a name that depends on sources.
 */
public interface ReferenceDescriptor {

    String getName();

    ImmutableSet<SourceDescriptor> getSources();

    /** Brings the sources up to date with what this reference uses. */
    void checkSources();
}
