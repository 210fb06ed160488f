/*
 * Tests build columns from the context's column factory and check what they keep and report. They
 * cover a string column's values, statistics, row sets and ordering, and the conversion of other
 * Number types in raw integral columns and in aggregate gathering. They also check iteration over
 * every row, the byte count of a variable-size integer column, and the storage a string column
 * settles on by how many distinct values it holds. Each test makes its own columns, so only the
 * loaded context is shared between them.
 */
package com.brirenex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.AggregateFactory;
import com.brirenex.commons.datarator.CollatedCategorizedStringColumn;
import com.brirenex.commons.datarator.CollatedStringColumn;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.DataColumnFactory;
import com.brirenex.commons.datarator.VarSizeIntegerColumn;
import com.brirenex.commons.intset.IntSet;

/** The typed column store of the context's column factory. */
class ColumnStoreTest {

    @Test
    void stringColumnKeepsValuesAndAnswersStatistics() throws Exception {
        DataColumnFactory factory = DataContext.columnFactory();
        DataColumn col = factory.create("java.lang.String");
        // Five values with one repeat ("pear" at rows 0 and 4) and two casings of apple, so a
        // case-sensitive column counts 4 distinct values, not 5 or 3.
        String[] values = {"pear", "Apple", "plum", "apple", "pear"};
        for (int i = 0; i < values.length; i++) {
            col.set(i, values[i]);
        }
        assertEquals(5, col.size());
        assertEquals("plum", col.get(2));
        assertEquals(4, col.cardinality());
        assertEquals(new HashSet<>(Arrays.asList("pear", "Apple", "plum", "apple")), new HashSet<>(col.unique()));
        // In code point order uppercase letters sort before lowercase ones, so "Apple" is the
        // minimum and "plum" beats "pear" at its second letter ('l' after 'e').
        assertEquals("Apple", col.min());
        assertEquals("plum", col.max());
        // The row set holds the row numbers whose value equals the key: rows 0 and 4 here, so its
        // cardinality is 2.
        IntSet pears = col.getRowSet("pear");
        assertEquals(2, pears.cardinality());
        assertTrue(pears.get(0) && pears.get(4));
        // code point order puts "Apple" before "apple"; the English collator puts it after
        assertTrue(col.compare(1, 3) < 0);
        // Row 2 ("plum") against row 0 ("pear") differs in a letter of the same case, so both
        // orders agree and the result stays positive after collation too.
        assertTrue(col.compare(2, 0) > 0);
        // The column returned by withComparator is the one asked for ordering; only the
        // case-differing pair of rows 1 and 3 changes sign against the plain column.
        DataColumn collated = col.withComparator(Collator.getInstance(Locale.ENGLISH));
        assertTrue(collated.compare(1, 3) > 0);
        assertTrue(collated.compare(2, 0) > 0);
    }

    /**
     * Short, Byte and Long columns take any Number, as Integer and Double columns do; Integer
     * values gathered for an aggregate are kept as longs.
     */
    @Test
    void integralColumnsConvertOtherNumbers() throws Exception {
        DataColumnFactory factory = DataContext.columnFactory();
        // Each raw column gets a value of another Number type and must hand back its own boxed
        // type, since assertEquals compares boxed objects with equals; an Integer 7 would not
        // equal the expected Long 7L, hence the casts on the expected values.
        DataColumn longs = factory.createRawColumn("java.lang.Long");
        longs.set(0, Integer.valueOf(7));
        assertEquals(7L, longs.get(0));
        DataColumn shorts = factory.createRawColumn("java.lang.Short");
        shorts.set(0, Integer.valueOf(7));
        assertEquals((short) 7, shorts.get(0));
        DataColumn bytes = factory.createRawColumn("java.lang.Byte");
        bytes.set(0, Long.valueOf(7));
        assertEquals((byte) 7, bytes.get(0));
        // The two added values land in rows 0 and 1 of the gathered column, so getLong(1) reads
        // the second value, 4.
        AggregateFactory.AggregateColumnFactory calc = AggregateFactory.getAggregateColumnFactory(Integer.class);
        calc.add(3);
        calc.add(4);
        assertEquals(4L, calc.getCol().getLong(1));
    }

    /** iterator() with no row set walks every row. */
    @Test
    void iteratorWithoutRowSetWalksAllRows() throws Exception {
        DataColumn col = DataContext.columnFactory().create("java.lang.Integer");
        for (int i = 0; i < 3; i++) {
            col.set(i, Integer.valueOf(i * 10));
        }
        List<Object> seen = new ArrayList<>();
        for (Iterator<Object> it = col.iterator(); it.hasNext();) {
            seen.add(it.next());
        }
        // List equality checks both the order and the boxed type, so iteration must yield Integer
        // values in row order 0, 10, 20.
        assertEquals(Arrays.asList(0, 10, 20), seen);
    }

    @Test
    void varSizeIntegerColumnReportsItsSize() {
        VarSizeIntegerColumn col = new VarSizeIntegerColumn();
        // One value at row 0 gives the size traced below: 8 * 4 = 32, plus 12 and 12 makes 56,
        // plus 4 * 1024 = 4096, for 4152 bytes in all.
        col.set(0, 5);
        // 8 block references plus header, and one 1024-slot block
        assertEquals(8 * 4 + 12 + 12 + 4 * 1024, col.bytesUsed());
    }

    /** A column of mostly distinct values moves to plain storage; one of few values stays categorized. */
    @Test
    void columnOfDistinctValuesSwitchesToRawStorage() throws Exception {
        DataColumn distinct = DataContext.columnFactory().create("java.lang.String");
        DataColumn repeated = DataContext.columnFactory().create("java.lang.String");
        // Both columns get 3000 rows; the distinct one holds 3000 different strings, the repeated
        // one only "v0", "v1" and "v2".
        for (int i = 0; i < 3000; i++) {
            distinct.set(i, "v" + i);
            repeated.set(i, "v" + (i % 3));
        }
        Collator english = Collator.getInstance(Locale.ENGLISH);
        // The class of the collated column shows which storage each column ended in: plain for the
        // distinct column, categorized for the repeated one.
        assertTrue(distinct.withComparator(english) instanceof CollatedStringColumn);
        assertTrue(repeated.withComparator(english) instanceof CollatedCategorizedStringColumn);
        // After the switch to plain storage, the size, the first and last values and the count of
        // 3000 distinct values must all still hold.
        assertEquals(3000, distinct.size());
        assertEquals("v0", distinct.get(0));
        assertEquals("v2999", distinct.get(2999));
        assertEquals(3000, distinct.cardinality());
    }
}
