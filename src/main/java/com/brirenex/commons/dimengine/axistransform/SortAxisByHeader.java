/*
 * Describes a sort of an axis by the members of one level, which is named either by a QueryLevel
 * object or by a bare level name. When the QueryLevel is present it takes priority, and its name
 * is copied into level. When only the name is known, setAxis looks up the matching visible level
 * on the axis and stores it. From then on, getTransformedLevels, getFieldNamesUsed and
 * checkSources all work from that resolved level. Sources are held as an immutable set that
 * checkSources or setSources replace as a whole.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.query.SimpleAxisTransformation;
import com.brirenex.commons.util.SrcUtils;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Implementation of an {@link AxisTransformation} that applies a sort by a
 * specific {@link QueryAxis} level.
 */
@EasyXML.MapByDefault
public class SortAxisByHeader extends SimpleAxisTransformationImpl
        implements SimpleAxisTransformation, Serializable {

    private boolean isAscending;
    /**
     * Holds the level name on its own when no QueryLevel is known, and is overwritten by
     * setQueryLevel with a non-null level.
     */
    private String level;
    private QueryLevel queryLevel;
    /**
     * Starts as an empty set so that getSources returns a set even before checkSources or
     * setSources has run.
     */
    private ImmutableSet<SourceDescriptor> sources = ImmutableSet.of();

    public SortAxisByHeader() {
        super();
    }

    public SortAxisByHeader(QueryLevel queryLevel, boolean isAscending) {
        this();
        this.isAscending = isAscending;
        // Goes through setQueryLevel rather than the field so that the level name is filled in as
        // well.
        this.setQueryLevel(queryLevel);
    }

    public void setAscending(boolean isAscending) {
        this.isAscending = isAscending;
    }

    public boolean isAscending() {
        return isAscending;
    }

    @EasyXML.MapToNone
    public QueryLevel getQueryLevel() {
        return queryLevel;
    }

    /**
     * Passing null clears queryLevel but leaves the previous name in level, so getLevelName then
     * falls back to that name.
     */
    public void setQueryLevel(QueryLevel queryLevel) {
        this.queryLevel = queryLevel;
        //Extract level name
        if (queryLevel != null) {
            level = queryLevel.getName();
        }
    }

    public String getLevel() {
        return getLevelName();
    }

    /**
     * Ignored once a QueryLevel is set, so the stored name cannot drift away from the level
     * object's name.
     */
    public void setLevel(String level) {
        //Prioritize queryLevel
        if (this.queryLevel == null) {
            this.level = level;
        }
    }

    //Get null safe level name
    public String getLevelName() {
        //Prioritize queryLevel
        return (queryLevel == null) ? level : queryLevel.getName();
    }

    /**
     * Returns false while no QueryLevel has been resolved, even if the stored name belongs to a
     * measures level.
     */
    public boolean isMeasuresLevelSorting() {
        return queryLevel != null && queryLevel.isMeasuresLevel();
    }


    public AxisTransformation merge(AxisTransformation xform) {
        return MultiTransform.merge(this.getAxis(), this, xform);
    }


    /**
     * Sorting by header does not depend on tree paths, so there is nothing to update.
     */
    public void updateTransformationPath(String oldPath, String newPath) throws Exception {
        // intentionally blank
    }

    /**
     * Returns at most one level: the first visible level of the axis whose name equals
     * getLevelName. It returns an empty list when there is no axis or no visible level matches.
     */
    public List<QueryLevel> getTransformedLevels() {
        if (this.getAxis() == null) return Collections.emptyList();
        List<? extends QueryLevel> levels = this.getAxis().getVisibleLevels();
        for (QueryLevel ql : levels) {
            if (getLevelName().equals(ql.getName())) {
                return Collections.singletonList(ql);
            }
        }
        return Collections.emptyList();
    }

    //Resolve the query level from the axis when only the level name is known
    @Override
    public void setAxis(QueryAxis axis) {
        // The superclass stores the axis first; the lookup below then reads levels from the axis
        // that was passed in.
        super.setAxis(axis);

        // Runs only for a name-only instance. The first visible level with an equal name is stored
        // through setQueryLevel, so level and queryLevel stay consistent, and later setAxis calls
        // no longer search.
        if (queryLevel == null && level != null && axis != null && axis.getVisibleLevels() != null) {
            for (QueryLevel ql : axis.getVisibleLevels()) {
                if (level.equals(ql.getName())) {
                    setQueryLevel(ql);
                    break;
                }
            }
        }
    }

    @Override
    public String getName() {
        // Returns the raw field rather than getLevelName; the two agree once setQueryLevel has
        // copied the level's name.
        return level;
    }

    @Override
    public Set<String> getFieldNamesUsed() {
        return ImmutableSet.of(getLevelName());
    }

    @Override
    public void checkSources() {
        //Level was loaded with Transform
        if (queryLevel == null) {
            String fieldName = (level == null) ? "" : level;
            // A null name is passed as an empty string. The current sources are replaced by
            // whatever SrcUtils.checkFirstOrCreate returns for that name with kind ANY.
            sources = SrcUtils.checkFirstOrCreate(fieldName, null, SourceDescriptor.Kind.ANY, sources);
        } else {
            //Attempt to fix up sources for actual level
            queryLevel.checkSources();
            // After the level refreshes its own sources, they are adopted here, so this sort
            // reports the same sources as its level.
            sources = queryLevel.getSources();
        }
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
        final StringBuilder sb = new StringBuilder("SortAxisByHeader{");
        sb.append("level='").append(level).append('\'');
        sb.append(", queryLevel=").append(queryLevel);
        sb.append(", isAscending=").append(isAscending);
        sb.append('}');
        return sb.toString();
    }
}
