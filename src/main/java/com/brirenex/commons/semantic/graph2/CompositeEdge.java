package com.brirenex.commons.semantic.graph2;

import com.brirenex.commons.datarator.Join;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * An edge that has a List of {@link Edge2} between the left and right nodes.
 * <p/>
 * The left node is the left node of the first edge in the List.
 * The right node is the right node of the last edge in the List.
 * The weight is the sum of edge weights.
 *
 */
public class CompositeEdge implements Edge2 {

    /**
     * The list is stored as given, not copied. getLeftId and getRightId assume it is non-empty and
     * throw IndexOutOfBoundsException on an empty list.
     */
    private List<Edge2> edges;

    public CompositeEdge(List<Edge2> edges) {
        this.edges = edges;
    }

    public List<Edge2> getEdges() {
        return edges;
    }

    /**
     * @throws UnsupportedOperationException
     */
    public Join getJoin() {
        throw new UnsupportedOperationException("Composite Edge does not have join.");
    }

    public int getWeight() {
        // The weight is recomputed on every call. An empty list sums to 0.
        return edges.stream().mapToInt(Edge2::getWeight).sum();
    }

    public String getLeftId() {
        return edges.get(0).getLeftId();
    }

    public String getRightId() {
        return edges.get(edges.size() - 1).getRightId();
    }

    public Edge2 reverse() {
        // Each edge is flipped and then the order is reversed, so A-B, B-C becomes C-B, B-A.
        // Flipping alone would leave the ends mismatched.
        List<Edge2> reversedEdgest = edges.stream().map(Edge2::reverse).collect(Collectors.toList());
        Collections.reverse(reversedEdgest);
        return new CompositeEdge(reversedEdgest);
    }

    public Edge2 clone() {
        List<Edge2> clonedEdges = new ArrayList<>();
        for (Edge2 edge : edges) {
            clonedEdges.add(edge.clone());
        }
        return new CompositeEdge(clonedEdges);
    }

    public int compareTo(Edge2 other) {
        if (other == null) throw new IllegalArgumentException("Cannot compare with NULL !");
        if (this.getWeight() == other.getWeight()) return 0;
        return this.getWeight() < other.getWeight() ? -1 : 1;
    }

    @Override
    public String toString() {
        String edgesList = getLeftId() + edges.stream().map(e -> "--" + e.getRightId()).collect(Collectors.joining());
        return edgesList  + ": [" + getWeight() + "]";
    }

    @Override
    public int hashCode() {
        // Hash and equality follow list order, so a composite never equals its own reverse.
        return edges != null ? edges.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CompositeEdge that = (CompositeEdge) o;
        return Objects.equals(edges, that.edges);
    }
}
