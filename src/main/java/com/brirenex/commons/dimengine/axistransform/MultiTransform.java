/*
 * Combines simple transformations for a single axis into one composite transformation that holds
 * at most one transformation per level name. Each added transformation is flattened into simple
 * transformations, given this axis, and replaces any existing entries whose transformed levels
 * share a level name with it. The replacement takes the place of the first entry it replaces.
 * visit walks a single or composite transformation in the same way, and field-name collection and
 * source checking both use it to reach each child.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@EasyXML.MapByDefault
public class MultiTransform implements AxisTransformation, Serializable {

    /**
     * Through add, no two entries share a transformed level name; setTransformations bypasses that
     * rule.
     */
    private List<SimpleAxisTransformation> transformations;
    private QueryAxis axis;
    /**
     * Starts as an empty set, never null, so checkSources can call isEmpty on it safely.
     */
    private ImmutableSet<SourceDescriptor> sources = ImmutableSet.of();

    public MultiTransform() { transformations = new ArrayList<SimpleAxisTransformation>(); }

    public MultiTransform(AxisTransformation ... axisTransformations) {
        this();
        // Takes the axis from the first argument and leaves it null when there are none; every
        // argument, the first one included, is then assigned that axis.
        if (axisTransformations.length > 0)
            axis = axisTransformations[0].getAxis();
        add(Arrays.asList(axisTransformations));
    }

    public MultiTransform(QueryAxis queryAxis, AxisTransformation ... axisTransformations) {
        this();
        // The explicit axis replaces whatever axis each passed transformation had before.
        axis = queryAxis;
        add(Arrays.asList(axisTransformations));
    }

    /**
     * statically merge multiple transformations, possibly returning a simpler type
     * than MultiTransform.
     */
    public static AxisTransformation merge(
            QueryAxis queryAxis, AxisTransformation ... axisTransformations)
    {
        // E.g. merge(axis, a, b) where a and b both transform level x: b replaces a, one entry
        // remains, and b is returned unwrapped; with no arguments an empty MultiTransform is
        // returned.
        MultiTransform mult = new MultiTransform(queryAxis, axisTransformations);
        // if there is only one transformation, return that one to keep the returned
        // xform as "clean" as possible
        if (mult.transformations.size() == 1)
            return mult.transformations.get(0);
        else
            return mult;
    }

    public static void visit(AxisTransformation xform, TransformationVisitor visitor) {
        // A null transformation visits nothing; any type other than simple or multi throws.
        if (xform == null) return;

        // Visits a copy of the list, so changes made to the transformation during the walk do not
        // affect this iteration.
        List<SimpleAxisTransformation> xforms = new ArrayList<SimpleAxisTransformation>();
        if (xform instanceof MultiTransform)
            xforms.addAll(((MultiTransform) xform).getTransformations());
        else if (xform instanceof SimpleAxisTransformation)
            xforms.add((SimpleAxisTransformation) xform);
        else
            throw new RuntimeException("AxisTransformation not single or multi: " +
                    xform.getClass());
        for (SimpleAxisTransformation x: xforms)
            visitor.visit(x);
    }

  /* ------------------------------------------------------------------------ */

    public List<SimpleAxisTransformation> getTransformations() { return transformations; }

    // this method is for XML unmarshalling. It allows you to set the entire list
    // of transformations directly. It is NOT backing down to the simple xform
    // add methods, and they are not invoked.
    public void setTransformations(List<SimpleAxisTransformation> xforms) { transformations = xforms; }

    @Override
    public void updateTransformationPath(String oldPath, String newPath) throws Exception {
        // Delegates the path change to each child; the first child that throws stops the children
        // after it.
        for (SimpleAxisTransformation axisTransformation : getTransformations()) {
            axisTransformation.updateTransformationPath(oldPath, newPath);
        }
    }

    @Override
    public AxisTransformation merge(AxisTransformation xform) {
        // This transformation is added first and the argument second, so the argument's entries
        // replace any overlapping ones. As a side effect the argument, and each of its children if
        // it is composite, is given this axis.
        return new MultiTransform(this, xform);
    }

    /** add a new transformation to the list. A MultiTransform is flattened
     * into its simple transformations */
    public void add(AxisTransformation newXform) {
        // Any type other than simple or multi is ignored without error; a composite's children are
        // added one at a time, in order, each under the replacement rule.
        if (newXform instanceof SimpleAxisTransformation)
            add((SimpleAxisTransformation) newXform);
        else if (newXform instanceof MultiTransform)
            for (SimpleAxisTransformation xform: ((MultiTransform) newXform).getTransformations())
                add(xform);
    }

    /**
     * Adds a simple transformation. Existing transformations whose transformed
     * levels intersect those of the new one are replaced by it, so that only one
     * transformation is associated with a level on this axis.
     */
    public void add(SimpleAxisTransformation newXform) {
        // Trace: existing [A(x), B(y), C(x,z)] plus new N(x) gives A replaced by N at position 0,
        // B kept and C dropped, which leaves [N, B]; a new transformation that overlaps nothing is
        // appended at the end.
        List<SimpleAxisTransformation> newXformList = new ArrayList<SimpleAxisTransformation>();
        boolean added = false;
        List<? extends QueryLevel> newTransformedLevels = newXform.getTransformedLevels();
        for (SimpleAxisTransformation xform: transformations) {
            List<? extends QueryLevel> existingTransformedLevels = xform.getTransformedLevels();
            if (levelsIntersect(newTransformedLevels, existingTransformedLevels)) {
                if (!added) {
                    newXformList.add(newXform);
                    added = true; }}
            else newXformList.add(xform); }
        if (!added) newXformList.add(newXform);
        transformations = newXformList;
    }


    /**
     * Compares levels by name only; an empty level list intersects nothing, so a transformation
     * with no transformed levels is always appended.
     */
    private boolean levelsIntersect(List<? extends QueryLevel> lhs, List<? extends QueryLevel> rhs) {
        Set<String> lhsNames = new HashSet<String>();
        for (QueryLevel ql: lhs)
            lhsNames.add(ql.getName());
        Set<String> rhsNames = new HashSet<String>();
        for (QueryLevel ql: rhs)
            rhsNames.add(ql.getName());
        lhsNames.retainAll(rhsNames);
        return !lhsNames.isEmpty();
    }

    private void add(List<AxisTransformation> transformations) {
        for(AxisTransformation xform : transformations) {
            // Rejects null before any change; each element is given this axis, which changes the
            // passed objects themselves before they are added.
            if (xform == null)
                throw new IllegalArgumentException("Trying to add null axis transformation.");
            xform.setAxis(axis);
            add(xform);
        }
    }

    @Override
    @EasyXML.MapToNone
    public QueryAxis getAxis() {
        return axis;
    }

    @Override
    public void setAxis(QueryAxis axis) {
        this.axis = axis;
        // Pushes the axis to every child so the children agree with the composite.
        for (SimpleAxisTransformation xform: transformations)
            xform.setAxis(axis);
    }

    @Override
    @Deprecated
    public Set<String> getFieldNamesUsed() {
        // Collects the union of the field names of every child.
        final Set<String> fieldNames = new HashSet<String>();
        visit(this, new TransformationVisitor() {
            public void visit(AxisTransformation xform) {
                fieldNames.addAll(xform.getFieldNamesUsed()); }});
        return fieldNames;
    }

    /* ------------------------------------------------------------------------ */

    @Override
    public String getName() {
        // Returns null when no axis is set, rather than dereferencing it.
        return axis != null ? axis.getAxisName().name() : null;
    }


    @Override
    public void checkSources() {
        // Runs each child's own check first, then collects the union of the children's sources.
        final ImmutableSet.Builder<SourceDescriptor> expected = ImmutableSet.builder();
        visit(this, new TransformationVisitor() {
            public void visit(AxisTransformation xform) {
                xform.checkSources();
                expected.addAll(xform.getSources()); }});
        ImmutableSet<SourceDescriptor> expectedSources = expected.build();
        // with no expected sources the result is empty; otherwise the current
        // sources are checked against the expected ones
        if (expectedSources.isEmpty())
            sources = ImmutableSet.of();
        // When no sources were set, the collected set is used as it is, e.g. children with {s1,
        // s2} give {s1, s2}; otherwise the stored and collected sets go to SrcUtils.checkAll and
        // its result replaces the stored set.
        sources =
                sources.isEmpty() ?
                        expectedSources :
                        SrcUtils.checkAll(expectedSources, sources);
    }

    /* ------------------------------------------------------------------------ */

    public void setSources(Set<SourceDescriptor> sources) {
        // Copies into an immutable set, so later edits to the caller's set do not reach this
        // object; Guava's copyOf rejects null elements.
        this.sources = ImmutableSet.copyOf(sources);
    }

    @Override
    public ImmutableSet<SourceDescriptor> getSources() {
        return sources;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MultiTransform{");
        sb.append("transformations=").append(transformations);
        sb.append('}');
        return sb.toString();
    }


    /**
     * Callback that receives each simple transformation that visit reaches.
     */
    public interface TransformationVisitor {
        public void visit(AxisTransformation xform);
    }
}
