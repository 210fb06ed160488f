/*
 * Converts ad hoc fields to source descriptors and back with one shared Guava converter. The set
 * helper applies the converter's forward direction to each element.
 */
package com.brirenex.commons.util;

import com.google.common.base.Converter;
import com.google.common.collect.FluentIterable;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.SrcSets;

import java.util.Set;

public class AdhocFields
{
    public static Set<SourceDescriptor> transformToSources(Set<AdhocField> fields)
    {
        // Guava's toSet builds an immutable set, so fields that map to equal descriptors collapse
        // into one entry.
        return FluentIterable.from(fields).transform(TO_SOURCE_DESCRIPTOR).toSet();
    }

    public static final Converter<ReferenceDescriptor, SourceDescriptor> TO_SOURCE_DESCRIPTOR
            = new Converter<ReferenceDescriptor, SourceDescriptor>()
    {
        @Override
        protected SourceDescriptor doForward(ReferenceDescriptor ref)
        {
            final SourceDescriptor result = SourceDescriptor.of(ref.getName(), ref instanceof AdhocField ? ((AdhocField)ref).getType() : null);
            // A reference that is not an AdhocField gets a null type. The descriptor stays in
            // plain form when SrcSets.hasUnresolved holds for the reference's sources; otherwise
            // its resolved() form is returned.
            return SrcSets.hasUnresolved(ref.getSources()) ? result : result.resolved();
        }

        @Override
        protected ReferenceDescriptor doBackward(SourceDescriptor src)
        {
            // The backward direction rebuilds a field from only the id and type, so source details
            // are not carried back.
            return new AdhocField(src.getId(), src.getType());
        }
    };
}
