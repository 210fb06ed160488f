/*
 * Reconciles source descriptors, matching first by full equality and then by id alone, and builds
 * Guava predicates for id or id-and-type lookups. checkAll reconciles a whole expected set against
 * incoming ones, while checkFirstOrCreate resolves a single name against known descriptors. Both
 * return immutable sets. When only the id matches, a blank type or null kind is filled from the
 * other side.
 */
package com.brirenex.commons.util;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.io.Serializable;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A set of static utility methods
 */
public class SrcUtils {

    private static final Logger log = LogManager.getLogger(SrcUtils.class);

    /**
     * For each expected descriptor, an equal incoming one is added as it is. An incoming one with
     * the same id but not equal instead has the expected one reclassified and added. Expected
     * descriptors with no match are added unchanged.
     */
    public static ImmutableSet<SourceDescriptor> checkAll(Set<SourceDescriptor> expectedSources, Set<SourceDescriptor> inSources) {
        ImmutableSet.Builder<SourceDescriptor> result = ImmutableSet.builder();

        for (SourceDescriptor expectedSource : expectedSources) {
            boolean isAdded = false;
            for (SourceDescriptor source : inSources) {
                // Every incoming entry is scanned, so several can match one expected descriptor;
                // the builder keeps just one of any equal elements.
                if (source.equals(expectedSource)) {
                    result.add(source);
                    isAdded = true;
                } else if (source.getId().equals(expectedSource.getId())) {
                    // A blank incoming type or null incoming kind keeps the expected value. For
                    // example, incoming ("", K) against expected type T gives (T, K).
                    expectedSource.classify(
                            Strings.isNullOrEmpty(source.getType()) ? expectedSource.getType() : source.getType(),
                            source.getKind() == null ? expectedSource.getKind() : source.getKind()
                    );
                    result.add(expectedSource);
                    isAdded = true;
                }
            }
            if (isAdded == false) {
                result.add(expectedSource);
            }
        }
        return result.build();
    }

    /**
     * A null or empty name yields an empty set. An empty fromKnown yields only the descriptor
     * built from name, type and kind.
     */
    public static ImmutableSet<SourceDescriptor> checkFirstOrCreate(String name, String type, SourceDescriptor.Kind kind, ImmutableSet<SourceDescriptor> fromKnown) {
        if (Strings.isNullOrEmpty(name)) {
            return ImmutableSet.of();
        }

        SourceDescriptor source = SourceDescriptor.of(name, type, kind);

        if (fromKnown.isEmpty()) {
            return ImmutableSet.of(source);
        }

        // Return an exact match if present, otherwise remember the first match by id
        SourceDescriptor firstMatchingByIdOnly = null;
        for (SourceDescriptor known : fromKnown) {
            if (known.equals(source)) {
                return ImmutableSet.of(known);
            } else if (firstMatchingByIdOnly == null && known.getId().equals(name)) {
                firstMatchingByIdOnly = known;
            }
        }
        // Only a resolved id-only match lends its type and kind, each unless blank or null. The
        // new descriptor is returned, not the known one.
        if (firstMatchingByIdOnly != null && firstMatchingByIdOnly.isResolved()) {
            source.resolveAs(
                    Strings.isNullOrEmpty(firstMatchingByIdOnly.getType()) ? type : firstMatchingByIdOnly.getType(),
                    firstMatchingByIdOnly.getKind() == null ? kind : firstMatchingByIdOnly.getKind());
        }

        return ImmutableSet.of(source);
    }

    /**
     * A null source gives a predicate that matches only null inputs.
     */
    static public Predicate<SourceDescriptor> idEqualTo(SourceDescriptor source) {
        return (source == null) ? Predicates.<SourceDescriptor>isNull() : new IsIdEqualToPredicate(source);
    }

    static public Predicate<SourceDescriptor> idAndTypeEqualTo(SourceDescriptor source) {
        return (source == null) ? Predicates.<SourceDescriptor>isNull() : new IsIdAndTypeEqualToPredicate(source);
    }

    static private class IsIdEqualToPredicate implements Predicate<SourceDescriptor>, Serializable {
        private final SourceDescriptor target;

        private IsIdEqualToPredicate(SourceDescriptor target) {
            this.target = target;
        }

        @Override
        public boolean apply(SourceDescriptor t) {
            return target.getId().equals(t.getId());
        }
    }

    static private class IsIdAndTypeEqualToPredicate implements Predicate<SourceDescriptor>, Serializable {
        private final SourceDescriptor target;

        private IsIdAndTypeEqualToPredicate(SourceDescriptor target) {
            this.target = target;
        }

        @Override
        public boolean apply(SourceDescriptor t) {
            // Types compare with Objects.equal, so two null types count as equal.
            return target.getId().equals(t.getId()) && Objects.equal(target.getType(), t.getType());
        }
    }
}
