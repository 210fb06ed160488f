/*
 * Describes a sort of axis members by the values found at one TreePath, together with the sort
 * direction and the list of levels the sort was created for. isValid compares that list with the
 * caller's current levels, so a sort made for a different level layout can be recognised.
 * updateTransformationPath renames matching path elements by rebuilding the TreePath.
 * getTransformedLevels always reports just the last visible level of the attached axis.
 * checkSources empties the sources; the TopOrBottomN subclass replaces this behaviour.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.query.SimpleAxisTransformation;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Implementation of an {@link AxisTransformation} that applies a sort by a
 * specific {@link TreePath} position.
 */
@EasyXML.MapByDefault
public class SortAxisByMeasure extends SimpleAxisTransformationImpl implements SimpleAxisTransformation, Serializable {

    private boolean isAscending;
    private TreePath path;

    /**
     * A mutable list that getLevels hands out directly, so callers that change the returned list
     * change this sort's levels.
     */
    private List<QueryLevel> levels = new ArrayList<QueryLevel>(); // levels affected.
    /**
     * Protected so that subclasses such as TopOrBottomN can reassign it in their own checkSources.
     */
    protected ImmutableSet<SourceDescriptor> sources = ImmutableSet.of();

    public SortAxisByMeasure() {
    }

    // levels affected.
    public SortAxisByMeasure(TreePath path, boolean isAscending, List<? extends QueryLevel> levels) {
        this();
        this.isAscending = isAscending;
        this.path = new TreePath(path);
        // The given levels are added to this object's own list; a null list makes addAll throw
        // NullPointerException.
        this.levels.addAll(levels);
    }

    public void setAscending(boolean isAscending) {
        this.isAscending = isAscending;
    }

    public boolean isAscending() {
        return isAscending;
    }

    public void setPathElements(final List<String> pathElements) {
        this.path = new TreePath(pathElements);
    }

    @Override
    public void updateTransformationPath(final String oldPath, final String newPath) throws Exception {
        // Each element equal to oldPath is swapped for newPath. For example, [A, B, A] with
        // oldPath A and newPath C becomes [C, B, C].
        List<String> pathElements = getPathElements();
        List<String> newPathElements = new ArrayList<String>();

        for (String str : pathElements) {
            if (str.equals(oldPath)) {
                newPathElements.add(newPath);
            } else {
                newPathElements.add(str);
            }
        }

        // The path is rebuilt only when at least one element changed; otherwise the existing
        // TreePath object is kept.
        if (!newPathElements.equals(pathElements)) {
            setPathElements(newPathElements);
        }
    }

    public List<String> getPathElements() {
        // Needs path to be set, either by the path constructor or by setPathElements; the default
        // constructor leaves it null.
        return this.path.getPathElements();
    }

    @EasyXML.MapToNone
    public TreePath getPath() {
        return path;
    }

    @Override public AxisTransformation merge(AxisTransformation xform) {
        return MultiTransform.merge(this.getAxis(), this, xform);
    }

    @Override
    public List<? extends QueryLevel> getTransformedLevels() {
        if (this.getAxis() == null) return Collections.emptyList();

        List<? extends QueryLevel> levels = this.getAxis().getVisibleLevels();
        if (levels == null || levels.isEmpty()) {
            return Collections.emptyList();
        } else {
            // For example, visible levels [Year, Quarter, Month] give [Month].
            return Arrays.asList(levels.get(levels.size() - 1)); // last visible level
        }
    }

    public List<QueryLevel> getLevels() {
        return levels;
    }

    public boolean isValid(List<? extends QueryLevel> curr) {
        // Uses List.equals, so the two lists must have equal levels in the same order and the same
        // length.
        return levels.equals(curr);
    }

    @Override
    public String getName() {
        // The name is the string form of the sort path.
        return path.toString();
    }

    @Override
    public Set<String> getFieldNamesUsed() {
        if (getLevels() == null) return Collections.emptySet();
        // Level names are collected into a HashSet, so two levels with the same name yield a
        // single entry.
        Iterable<String> fieldNames = Iterables.transform(getLevels(), new Function<QueryLevel, String>() {
            @Override
            public String apply(QueryLevel input) {
                return input.getName();
            }
        });
        return Sets.newHashSet(fieldNames);
    }

    @Override
    public void checkSources() {
        // Any sources given through setSources are discarded here; the result is always empty.
        sources = ImmutableSet.of();
    }

    public void setSources(Set<SourceDescriptor> sources) {
        this.sources = ImmutableSet.copyOf(sources);
    }

    @Override
    public ImmutableSet<SourceDescriptor> getSources() {
        return sources;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SortAxisByMeasure{");
        sb.append("path=").append(path);
        sb.append(", levels=").append(levels);
        sb.append(", isAscending=").append(isAscending);
        sb.append('}');
        return sb.toString();
    }
}
