/*
 * Represents one directed graph edge, made from a Join or from another edge. It holds its own copy
 * of the two end ids and the weight, and shares the Join reference. Ordering looks only at weight,
 * while equality and hashing ignore direction, so an edge and its reverse of the same weight count
 * as equal in hashed collections.
 */
package com.brirenex.commons.semantic.graph2;

import com.brirenex.commons.datarator.Join;

import java.util.List;

public class EdgeImpl implements Edge2 {

    private Join join;
    private String leftId;
    private String rightId;
    private int weight;

    /**
     * Ids and weight are read once here, so a later change to the Join's weight does not change
     * this edge.
     */
    public EdgeImpl(Join join) {
        this.join = join;
        this.leftId = join.getLeft();
        this.rightId = join.getRight();
        this.weight = join.getWeight();
    }

    public EdgeImpl(Edge2 edge2) {
        join = edge2.getJoin();
        leftId = edge2.getLeftId();
        rightId = edge2.getRightId();
        weight = edge2.getWeight();
    }

    public Join getJoin() {
        return join;
    }

    public int getWeight() {
        return weight;
    }

    public String getLeftId() {
        return leftId;
    }

    public String getRightId() {
        return rightId;
    }

    public int compareTo(Edge2 other) {

        if (other==null) throw new RuntimeException("compare got NULL other object !");
        if (this.weight < other.getWeight()) return -1;
        else if (this.weight == other.getWeight()) return 0;
        else return 1;

    }

    /**
     * The clone keeps the same Join and weight and only the two ids are swapped, so getJoin still
     * returns the Join whose sides match the original direction.
     */
    public EdgeImpl reverse() {
        EdgeImpl edge2 = clone();
        edge2.leftId = this.getRightId();
        edge2.rightId = this.getLeftId();

        return edge2;
    }

    public EdgeImpl clone() {
        return new EdgeImpl(this);
    }

    public String toString() {
        return this.leftId + " -- " + this.rightId +": [" + this.weight + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        EdgeImpl edge2 = (EdgeImpl) o;

        if (weight != edge2.weight)
            return false;

        // Either orientation matches, and the Join itself is not compared.
        if (    (rightId.equals(edge2.rightId) && leftId.equals(edge2.leftId)) ||
                (rightId.equals(edge2.leftId) && leftId.equals(edge2.rightId))
            )
            return true;

        return false;

    }

    @Override
    public int hashCode() {

        String compositeKey;

        // The ids are put in a fixed order so both directions hash alike: left "a", right "b"
        // gives key "ba", and the reverse, left "b", right "a", also gives "ba".
        if (leftId.compareTo(rightId) < 0) {
            compositeKey = rightId + leftId;
        } else {
            compositeKey = leftId + rightId;
        }

        int result = compositeKey.hashCode();
        result = 31 * result + weight;
        return result;
    }

    /**
     * Returns one toString line per edge, or an empty string for a null or empty list.
     */
    public static String printEdgeList(List<Edge2> l) {
        if (l != null && l.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Edge2 e : l) {
                sb.append(e.toString());
                sb.append("\n");
            }
            return sb.toString();
        } else {
            return "";
        }
    }

}
