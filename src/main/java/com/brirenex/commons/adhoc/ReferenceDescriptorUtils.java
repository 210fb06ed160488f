/*
 * Static helpers that build immutable sets of ReferenceDescriptor from ad hoc fields or formula
 * field users, plus a Guava function that maps a descriptor to its name.
 */
package com.brirenex.commons.adhoc;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;

import java.util.List;
import java.util.Set;

public class ReferenceDescriptorUtils {

    /**
     * Guava's copyOf drops duplicates, keeps first-seen order and rejects null elements with an
     * exception.
     */
    public static ImmutableSet<ReferenceDescriptor> toReferenceDescriptors(List<AdhocField> fields) {
        return ImmutableSet.<ReferenceDescriptor>copyOf(fields);
    }

    /**
     * Users that are not ReferenceDescriptor instances are skipped silently, so a set with none of
     * them yields an empty set.
     */
    public static ImmutableSet<ReferenceDescriptor> toReferenceDescriptors(Set<FieldUser> fieldUsers) {
        ImmutableSet.Builder<ReferenceDescriptor> builder = new ImmutableSet.Builder();
        for(FieldUser user : fieldUsers) {
            if(user instanceof ReferenceDescriptor){
                builder.add((ReferenceDescriptor) user);
            }
        }
        return builder.build();
    }

    /**
     * Throws NullPointerException for a null input, since getName is called directly.
     */
    public static class ToName implements Function<ReferenceDescriptor, String> {
        public String apply(ReferenceDescriptor input) {
            return input.getName();
        }
    }
}
