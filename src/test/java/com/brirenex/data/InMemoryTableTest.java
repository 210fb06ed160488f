/*
 * Tests read cells of the sales table by row and column name or index, and ask the table for
 * aggregates given as expression strings with a result type.
 */
package com.brirenex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.ArrayDataSet;

/** An in-memory table and its simple aggregates. */
class InMemoryTableTest {

    @Test
    void tableHoldsRowsAndAggregates() {
        ArrayDataSet ds = DataContext.sales();
        assertEquals(8, ds.getRowCount());
        assertEquals("North", ds.getObject(3, "region"));
        assertEquals(35, ds.getObject(7, 2));
        // Sum is 10+25+5+40+15+30+20+35 = 180 and the average is 180 / 8 = 22.5; the Number casts
        // let either result type pass.
        assertEquals(180L, ((Number) ds.getAggregateValue("Sum(amount)", "java.lang.Integer")).longValue());
        assertEquals(22.5, ((Number) ds.getAggregateValue("Average(amount)", "java.lang.Integer")).doubleValue(), 1e-9);
        assertEquals(40, ds.getAggregateValue("Highest(amount)", "java.lang.Integer"));
        assertEquals("apple", ds.getAggregateValue("Lowest(product)", "java.lang.String"));
        assertEquals(3, ds.getAggregateValue("DistinctCount(region)", "java.lang.Integer"));
        assertEquals(8, ds.getAggregateValue("Count(product)", "java.lang.Integer"));
    }

    /** Count(*) counts every row, including one whose values are all null. */
    @Test
    void countStarCountsAllRows() throws Exception {
        ArrayDataSet ds = DataContext.sales();
        // Writing row 8 adds a ninth row whose region is null, so Count(*) counts 9 while
        // Count(region) skips the null and stays at 8.
        ds.setObject(8, 0, null);
        assertEquals(9, ds.getAggregateValue("Count(*)", "java.lang.Integer"));
        assertEquals(8, ds.getAggregateValue("Count(region)", "java.lang.Integer"));
    }
}
