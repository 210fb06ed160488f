/*
 * Drives a working data set from the shared factory through filtering, sorting, a computed column,
 * row limits and nested level aggregates, then reads results back by row index or through the
 * level iterators. Each test starts from a fresh working data set over the sales table, so
 * settings from one test never carry into another. The asserted counts and sums describe that
 * table's contents.
 */
package com.brirenex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetIterator;

/** A working data set from the context's factory over the sales table. */
class WorkingDataSetTest {

    @Test
    void filterSortLimitAndGeneratedColumn() throws Exception {
        WorkingDataSet wds = DataContext.working(DataContext.sales());
        wds.addFilter("amount > 10");
        // false orders amount descending, as the asserts show: row 0 holds the largest kept
        // amount, 40, and after the row limit row 1 holds 35.
        wds.addSortOrder("amount", false);
        // The expression is evaluated per row over the filtered and sorted rows. Row 5 is the last
        // of six and has the smallest kept amount, 15, so twice reads 30.
        wds.addColumnInfo(new ColumnInfo("twice", "java.lang.Integer", "amount * 2"));
        assertEquals(6, wds.getRowCount());
        assertEquals(40, wds.getObject(0, "amount"));
        assertEquals("North", wds.getObject(0, "region"));
        assertEquals(30, wds.getObject(5, "twice"));
        // The aggregate covers the filtered rows only: the six amounts above 10 sum to 165.
        // Reading it through Number keeps the check independent of the exact numeric class
        // returned.
        assertEquals(165L, ((Number) wds.getAggregateValue("Sum(amount)", "java.lang.Integer")).longValue());

        // The limit applies after filtering and sorting, so it keeps the two largest amounts, 40
        // then 35, not the first two source rows.
        wds.setMaxRows(2);
        assertEquals(2, wds.getRowCount());
        assertEquals(35, wds.getObject(1, "amount"));
    }

    /** Levels by region with a sum per region and over all rows. */
    @Test
    void levelsWithAggregates() throws Exception {
        WorkingDataSet wds = DataContext.working(DataContext.sales());
        // The all level comes first, so the top-level iterator yields one row of grand totals. The
        // level column added next without a level name is the total read on that row.
        wds.addAllLevel();
        wds.addLevelColumn("total", "Sum(amount)", "java.lang.Integer");
        wds.addLevel("region");
        // Naming the level computes regionTotal once per region group: East 45, North 60, West 75.
        wds.addLevelColumn("region", "regionTotal", "Sum(amount)", "java.lang.Integer");
        wds.addSortOrder("region", true);
        // The product sort orders rows within each region; only the region order is checked.
        wds.addSortOrder("product", true);

        DataSetIterator all = wds.getTopLevelIterator();
        assertTrue(all.next());
        assertEquals(180L, ((Number) all.getObject("total")).longValue());
        DataSetIterator regions = all.getSubIterator();
        List<String> names = new ArrayList<>();
        List<Long> totals = new ArrayList<>();
        while (regions.next()) {
            names.add((String) regions.getObject("region"));
            totals.add(((Number) regions.getObject("regionTotal")).longValue());
            // Each region row opens a further iterator over its detail rows; the test checks only
            // that it exists.
            DataSetIterator details = regions.getSubIterator();
            assertNotNull(details);
        }
        assertEquals(Arrays.asList("East", "North", "West"), names);
        assertEquals(Arrays.asList(45L, 60L, 75L), totals);
        // The all level holds exactly one row, so a second next returns false.
        assertFalse(all.next());
    }

    /** A level list set on another data set keeps each level's aggregate columns. */
    @Test
    void levelListKeepsAggregateColumns() throws Exception {
        WorkingDataSet source = DataContext.working(DataContext.sales());
        source.addAllLevel();
        source.addLevelColumn("total", "Sum(amount)", "java.lang.Integer");
        source.addLevel("region");
        source.addLevelColumn("region", "regionTotal", "Sum(amount)", "java.lang.Integer");

        WorkingDataSet wds = DataContext.working(DataContext.sales());
        // Copies the all and region levels, with total and regionTotal, onto a data set that had
        // no levels of its own.
        wds.setLevelList(source.getLevelList());
        wds.addSortOrder("region", true);

        DataSetIterator all = wds.getTopLevelIterator();
        assertTrue(all.next());
        assertEquals(180L, ((Number) all.getObject("total")).longValue());
        DataSetIterator regions = all.getSubIterator();
        assertTrue(regions.next());
        assertEquals("East", regions.getObject("region"));
        assertEquals(45L, ((Number) regions.getObject("regionTotal")).longValue());
    }
}
