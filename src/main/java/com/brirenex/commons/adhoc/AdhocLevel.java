/*
 * Represents one level of an OLAP dimension as an ad hoc field of kind LEVEL, built from an olap4j
 * Level, from an existing field placed at a given depth, or by copying another level. Its identity
 * rests on a stored name plus an optional bracketed hierarchy suffix: getUniqueName appends the
 * suffix, setName strips it, and the olap4j constructor sets the suffixed name as the single entry
 * of its source set. Display text is kept here as well as in the parent, so getDisplay reflects
 * setDisplay calls.
 */
package com.brirenex.commons.adhoc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.util.SrcUtils;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.io.Serializable;
import java.util.Optional;

import org.olap4j.metadata.Level;

public class AdhocLevel extends AdhocField implements Serializable {
    /**
     * Skipped in JSON; toString prints only the dimension's name.
     */
    @JsonIgnore
    private AdhocDimension dimension;
    private String display;
    private int depth;
    private boolean all;
    private boolean accessible = true;
    /**
     * Filled from olap4j only when the dimension has more than one hierarchy, and used as the
     * suffix for getUniqueName(false).
     */
    private String hierarchyName;
    /**
     * Hierarchy unique name with square brackets removed, so [Time].[Fiscal] becomes Time.Fiscal;
     * left null for the Measures dimension.
     */
    private String hierarchyUniqueName;
    private String hierarchyLabel;

    private AdhocLevel(String name, String type, ImmutableSet<SourceDescriptor> sources) {
        super(name, type, sources);
        setKind(Field.Kind.LEVEL);
    }

    public AdhocLevel(AdhocDimension dimension, Level level) {
        // AdhocLevel.getSources() must be equal AdhocLevel.getUniqueName()
        // Exactly the same requirement as it is in AdhocField
        this(level.getName(), "java.lang.String", null);
        // The dimension must be assigned before isMeasuresLevel runs, since that check reads the
        // dimension's name.
        this.dimension = dimension;
        if (dimension.getHierarchyCount() > 1) {
            hierarchyName = level.getHierarchy().getName();
        }
        if (!isMeasuresLevel()) {
            hierarchyUniqueName = level.getHierarchy().getUniqueName().replaceAll("[\\[\\]]", "");
            hierarchyLabel = level.getHierarchy().getCaption();
        }
        String caption = level.getCaption();
        display = caption == null ? getName() : caption;
        depth = level.getDepth();
        // Only a depth-zero level with exactly one member counts as the all level; other levels
        // keep all false.
        if (depth == 0)
            all = level.getCardinality() == 1;

        setDescription(level.getDescription());
        setVisible(level.isVisible());
        // Sources are set last because getUniqueName needs hierarchyUniqueName, so the source id
        // becomes, for example, Year[Time.Fiscal] with type java.lang.String.
        setSources(ImmutableSet.of(SourceDescriptor.of(getUniqueName(), getType())));
    }

    @Override
    public String getName() {
        return super.getName();
    }

    /**
     * Returns the stored name as is, without the hierarchy suffix that getUniqueName adds.
     */
    public String getOriginalName() {
        return super.getName();
    }

    /**
     * Removes a trailing [hierarchyUniqueName] so the stored name stays bare: with hierarchy
     * Time.Fiscal, Year[Time.Fiscal] is stored as Year, while any other name is stored unchanged.
     */
    @Override
    public void setName(String name) {
        if (hierarchyUniqueName != null) {
            String appendHierarchy = "[" + hierarchyUniqueName + "]";
            if (name.endsWith(appendHierarchy)) {
                super.setName(name.substring(0, name.length() - appendHierarchy.length()));
                return;
            }
        }
        // TODO: log if we did not match anything.
        super.setName(name);
    }

    public String getUniqueName() {
        return generateUniqueName(hierarchyUniqueName);
    }

    /**
     * Passing false uses hierarchyName instead, which yields the bare name when no hierarchy name
     * was set.
     */
    public String getUniqueName(boolean useHierarchyUniqueName) {
        return useHierarchyUniqueName ? getUniqueName() : generateUniqueName(hierarchyName);
    }

    /**
     * @param uniqueMember uniqueMember will be encased by brackets such as [uniqueMember]
     * @return id
     */
    private String generateUniqueName(String uniqueMember) {
        String uniqueName = super.getName();
        // A null suffix returns the bare name, and an existing suffix is not doubled, so
        // Year[Time.Fiscal] stays as is.
        if (uniqueMember != null) {
            String appendHierarchy = "[" + uniqueMember + "]";
            if (!uniqueName.endsWith(appendHierarchy)) {
                uniqueName = uniqueName + appendHierarchy;
            }
        }
        return uniqueName;
    }

    //Copy Constructor
    protected AdhocLevel(AdhocLevel level) {
        // Copies the sources into a new set, or uses an empty set when the level has none; the
        // dimension is not copied, so isMeasuresLevel on the copy compares its own name.
        this(level.getOriginalName(), level.getType(), level.getSources() != null ? ImmutableSet.copyOf(level.getSources()) : ImmutableSet.of());
        this.hierarchyUniqueName = level.getHierarchyUniqueName();
        this.hierarchyName = level.getHierarchyName();
        this.hierarchyLabel = level.getHierarchyLabel();
        this.display = level.getDisplay();
        this.depth = level.getDepth();
        this.all = level.all;
        this.accessible = level.accessible;
        this.setSortStatus(level.getSortStatus());
        // These two properties are copied only when present.
        Optional.ofNullable(level.getProperty("previous.display")).ifPresent(label -> setProperty("previous.display", label));
        Optional.ofNullable(level.getProperty("semantic.item.label")).ifPresent(domainLabel -> setProperty("semantic.item.label", domainLabel));
    }

    public AdhocLevel(AdhocDimension dimension, AdhocField f, int depth) {
        // Sources and display come from the dimension, while name, type, sort status and the two
        // properties come from the field.
        this(f.getName(), f.getType(), ImmutableSet.copyOf(dimension.getSources()));
        this.dimension = dimension;
        this.display = dimension.getDisplay();
        this.depth = depth;
        this.setSortStatus(f.getSortStatus());
        Optional.ofNullable(f.getProperty("previous.display")).ifPresent(label -> setProperty("previous.display", label));
        Optional.ofNullable(f.getProperty("semantic.item.label")).ifPresent(domainLabel -> setProperty("semantic.item.label", domainLabel));
    }

    @JsonIgnore
    public AdhocDimension getDimension() {
        return dimension;
    }

    public void setDimension(AdhocDimension dimension) {
        this.dimension = dimension;
    }

    public String getHierarchyUniqueName() {
        return hierarchyUniqueName;
    }

    public String getHierarchyName() {
        return hierarchyName;
    }

    public String getHierarchyLabel() {
        return hierarchyLabel;
    }

    @Override
    public String getDisplay() {
        return display;
    }

    /**
     * Keeps the parent's display and the local copy in step; getDisplay reads only the local one.
     */
    @Override
    public void setDisplay(String display) {
        super.setDisplay(display);
        this.display = display;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isAll() {
        return all;
    }

    public boolean isMeasuresLevel() {
        // With no dimension the level's own name is compared, so a detached level named Measures
        // also counts.
        return ("Measures").equals(getDimension() == null ? getName() : getDimension().getName());
    }

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    @Override
    public void checkSources() {
        // Passes the unique name, type and the kind mapped by name to a source kind, and stores
        // whatever set SrcUtils returns.
        setSources(SrcUtils.checkFirstOrCreate(getUniqueName(), getType(),
                SourceDescriptor.Kind.valueOfOrAny(getKind().toString()), getSources()));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("\nAdhocLevel{");
        sb.append("name='").append(getName()).append('\'');
        sb.append(", type='").append(getType()).append('\'');
        sb.append(", description='").append(getDescription()).append('\'');
        sb.append(", translatedDisplay='").append(getTranslatedDisplay()).append('\'');
        sb.append(", sortStatus=").append(getSortStatus());
        sb.append(", visible=").append(isVisible());
        sb.append(", group='").append(getGroup()).append('\'');
        sb.append(", alias='").append(getAlias()).append('\'');
        sb.append(", dimension=").append(dimension == null ? null : dimension.getName());
        sb.append(", display='").append(display).append('\'');
        sb.append(", depth=").append(depth);
        sb.append(", all=").append(all);
        sb.append(", accessible=").append(accessible);
        sb.append(", hierarchyName='").append(hierarchyName).append('\'');
        sb.append(", hierarchyUniqueName='").append(hierarchyUniqueName).append('\'');
        sb.append(", hierarchyLabel='").append(hierarchyLabel).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdhocLevel)) return false;
        // Adds depth, all, accessible, display and both hierarchy names to the parent's
        // comparison; hierarchyLabel is not compared.
        if (!super.equals(o)) return false;

        AdhocLevel that = (AdhocLevel) o;

        if (getDepth() != that.getDepth()) return false;
        if (isAll() != that.isAll()) return false;
        if (isAccessible() != that.isAccessible()) return false;
        if (getDisplay() != null ? !getDisplay().equals(that.getDisplay()) : that.getDisplay() != null) return false;
        if (getHierarchyUniqueName() != null ? !getHierarchyUniqueName().equals(that.getHierarchyUniqueName()) : that.getHierarchyUniqueName() != null)
            return false;
        return getHierarchyName() != null ? getHierarchyName().equals(that.getHierarchyName()) : that.getHierarchyName() == null;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of what equals compares, leaving out hierarchyUniqueName, so equal
        // levels still get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (getDisplay() != null ? getDisplay().hashCode() : 0);
        result = 31 * result + getDepth();
        result = 31 * result + (isAll() ? 1 : 0);
        result = 31 * result + (isAccessible() ? 1 : 0);
        result = 31 * result + (getHierarchyName() != null ? getHierarchyName().hashCode() : 0);
        return result;
    }

    @Override
    public AdhocLevel clone() {
        // Reassigns the level's own fields on the object returned by the parent's clone, which
        // must be an AdhocLevel for the cast to succeed.
        AdhocLevel clone = (AdhocLevel) super.clone();
        clone.accessible = accessible;
        clone.all = all;
        clone.depth = depth;
        clone.display = display;
        clone.hierarchyName = hierarchyName;
        clone.hierarchyUniqueName = hierarchyUniqueName;
        clone.hierarchyLabel = hierarchyLabel;
        return clone;
    }
}
