/*
 * Tests make row-number sets from the context's int set factory in several forms and check that
 * and, or, andNot and intersects give the same members when kinds are mixed. The forms are fixed
 * sets from get, mutable sets frozen with toImmutable, hash-backed mutable sets, and a SmallIntSet
 * built from an array. Every expected list is ascending, so each tested iterator must yield
 * members in rising order. Further tests cover first and last members, serialization together with
 * the factory, and the small/dense pair operations.
 */
package com.brirenex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.intset.AbstractIntSet;
import com.brirenex.commons.intset.IntSet;
import com.brirenex.commons.intset.IntSetFactory;
import com.brirenex.commons.intset.MutableIntSet;
import com.brirenex.commons.intset.SmallIntSet;
import com.brirenex.commons.intset.SmallPiggySetOps;
import com.brirenex.commons.intset.TroveHashIntSet;

/** Row-number sets from the context's int set factory. */
class IntSetTest {

    /**
     * The members come back in iterator order, which the assertions compare against ordered lists.
     */
    private static List<Integer> members(IntSet set) {
        List<Integer> list = new ArrayList<>();
        for (Iterator<Integer> it = set.iterator(); it.hasNext();) {
            list.add(it.next());
        }
        return list;
    }

    @Test
    void setsOfEachKindCombine() {
        IntSetFactory f = DataContext.CTX.getBean("intSetFactory", IntSetFactory.class);
        IntSet sparse = f.get(2, 1000, 5000);
        MutableIntSet m = f.emptyMutable();
        // The dense set holds 0 through 9 plus 1000.
        for (int i = 0; i < 10; i++) {
            m.set(i);
        }
        m.set(1000);
        IntSet dense = m.toImmutable();
        MutableIntSet hash = f.emptyMutable(TroveHashIntSet.class);
        hash.set(3);
        hash.set(5000);

        // Worked: {2, 1000, 5000} and {0..9, 1000} share only 2 and 1000.
        assertEquals(Arrays.asList(2, 1000), members(sparse.and(dense)));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 1000, 5000), members(sparse.or(dense)));
        // Removing the sparse members drops 2 and 1000 from the dense set, leaving 0, 1 and 3
        // through 9.
        assertEquals(Arrays.asList(0, 1, 3, 4, 5, 6, 7, 8, 9), members(dense.andNot(sparse)));
        assertEquals(Arrays.asList(3), members(dense.and(hash)));
        assertEquals(Arrays.asList(2, 1000), members(sparse.andNot(hash)));
        assertTrue(sparse.intersects(hash));
        // 4999 sits next to the sparse member 5000 but is not equal to it, so the sets do not
        // intersect.
        assertFalse(f.get(4999).intersects(sparse));
        // all(3) holds every row number below 3.
        assertEquals(Arrays.asList(0, 1, 2), members(f.all(3)));
    }

    /** Results of same-class and/or/andNot know their first and last member and can be walked. */
    @Test
    void sameClassResultsKnowTheirBounds() {
        IntSetFactory f = DataContext.CTX.getBean("intSetFactory", IntSetFactory.class);
        MutableIntSet b1 = f.emptyMutable(), b2 = f.emptyMutable();
        MutableIntSet h1 = f.emptyMutable(TroveHashIntSet.class), h2 = f.emptyMutable(TroveHashIntSet.class);
        // Bitmap and hash sets get the same members, b1 and h1 {3, 7, 9} and b2 and h2 {1, 7, 9},
        // so both same-class paths must give equal answers.
        for (int i : new int[] {3, 7, 9}) {
            b1.set(i);
            h1.set(i);
        }
        for (int i : new int[] {1, 7, 9}) {
            b2.set(i);
            h2.set(i);
        }
        for (IntSet r : new IntSet[] {b1.and(b2), h1.and(h2)}) {
            assertEquals(7, r.getFirst());
            assertEquals(9, r.getLast());
            List<Integer> walked = new ArrayList<>();
            r.iterator(10).forEachRemaining(walked::add);
            assertEquals(Arrays.asList(7, 9), walked);
        }
        // The union {1, 3, 7, 9} starts at 1 and ends at 9; the difference {3} has 3 as both first
        // and last.
        assertEquals(1, b1.or(b2).getFirst());
        assertEquals(9, h1.or(h2).getLast());
        assertEquals(3, b1.andNot(b2).getLast());
        assertEquals(3, h1.andNot(h2).getFirst());
        // Built from the unsorted array {5, 2}, the last member is the largest value, 5, not the
        // last array element.
        assertEquals(5, new TroveHashIntSet(f, new int[] {5, 2}).getLast());
    }

    /** A set built from an array knows its size, first and last member. */
    @Test
    void smallSetFromArray() {
        IntSetFactory f = DataContext.CTX.getBean("intSetFactory", IntSetFactory.class);
        int[] rows = new int[40000];
        for (int i = 0; i < rows.length; i++) {
            // The rows go in descending, 39999 down to 0, so first and last must come from the
            // values, not from array positions.
            rows[i] = rows.length - 1 - i;
        }
        SmallIntSet set = new SmallIntSet(f, rows);
        assertEquals(40000, set.cardinality());
        assertEquals(0, set.getFirst());
        assertEquals(39999, set.getLast());
    }

    /**
     * A set written with its factory, as a data set writes its rows' sets and column factory, reads
     * back bound to the factory read with it.
     */
    @Test
    void mutableSetReadBackKeepsItsFactory() throws Exception {
        IntSetFactory f = DataContext.CTX.getBean("intSetFactory", IntSetFactory.class);
        MutableIntSet m = f.emptyMutable();
        m.set(1);
        m.set(4);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The factory is written before the set in the same stream; Java serialization restores
        // repeated references within one stream as one object, which lets the read set point at
        // f2.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(f);
            out.writeObject(m);
        }
        IntSetFactory f2;
        MutableIntSet m2;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            f2 = (IntSetFactory) in.readObject();
            m2 = (MutableIntSet) in.readObject();
        }
        assertSame(f2, ((AbstractIntSet) m2).getFactory());
        // The other set comes from the original factory, so the operations mix sets bound to two
        // factory instances.
        IntSet other = f.get(4, 9000);
        assertEquals(Arrays.asList(4), members(m2.and(other)));
        assertEquals(Arrays.asList(1, 4, 9000), members(m2.or(other)));
        assertTrue(m2.intersects(other));
        assertEquals(Arrays.asList(1, 4), members(m2.toImmutable()));
    }

    /** The small/dense pair ops answer intersects and copy from the members. */
    @Test
    void smallPiggyOpsIntersectAndCopy() {
        IntSetFactory f = DataContext.CTX.getBean("intSetFactory", IntSetFactory.class);
        SmallPiggySetOps ops = new SmallPiggySetOps();
        IntSet small = f.get(2, 1000, 5000);
        MutableIntSet dense = f.emptyMutable();
        dense.set(1000);
        // Both argument orders are checked, since each asks the pair operations about a small and
        // a dense set the other way round.
        assertTrue(ops.intersects(small, dense));
        assertTrue(ops.intersects(dense, small));
        assertFalse(ops.intersects(small, f.get(3)));
        MutableIntSet copy = f.emptyMutable();
        // copy adds the small set's members to the target, giving 2, 1000 and 5000.
        ops.copy(small, copy);
        assertEquals(Arrays.asList(2, 1000, 5000), members(copy));
    }
}
