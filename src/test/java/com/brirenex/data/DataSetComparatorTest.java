/*
 * Tests compare the sales table against a copy with edited cells. Flat comparisons go straight
 * through DataSetComparator; hierarchical ones go through HierarchicalDataSetComparator over two
 * working data sets. The helper byRegion gives both sides identical grouping and sorting, so level
 * 0 holds the region group rows and level 1 the detail rows.
 */
package com.brirenex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.ArrayDataSet;
import com.brirenex.commons.datarator.DataSetComparator;
import com.brirenex.commons.datarator.HierarchicalDataSetComparator;
import com.brirenex.commons.datarator.WorkingDataSet;

/** Differences between two copies of the sales table, one of them changed. */
class DataSetComparatorTest {

    /**
     * Row 4 (West, apple) has its amount changed from 15 to 16, and writing row 8 of an eight-row
     * table adds a ninth row, which flatComparison expects as size 9.
     */
    private static ArrayDataSet changedSales() throws Exception {
        ArrayDataSet changed = DataContext.sales();
        changed.setObject(4, 2, 16);
        changed.setObject(8, 0, "South");
        return changed;
    }

    @Test
    void flatComparison() throws Exception {
        // run returns the comparator itself, so the results are read straight from the chained
        // call.
        DataSetComparator cmp = new DataSetComparator(DataContext.sales(), changedSales()).run();
        assertTrue(cmp.getColumnDifferences().isEmpty());
        assertEquals(1, cmp.getDataDifferences().size());
        DataSetComparator.DataDifference diff = cmp.getDataDifferences().get(0);
        // The one data difference is the edited cell; the added ninth row shows only in the size
        // difference, not as a data difference.
        assertEquals(4, diff.getRow());
        assertEquals("amount", diff.getColumn().getName());
        assertEquals(15, diff.getValue1());
        assertEquals(16, diff.getValue2());
        assertEquals(8, cmp.getSizeDifference().getSize1());
        assertEquals(9, cmp.getSizeDifference().getSize2());
    }

    /** With the cap reached on the first row, equal sizes give no size difference. */
    @Test
    void cappedComparisonOfEqualSizes() throws Exception {
        ArrayDataSet changed = DataContext.sales();
        changed.setObject(0, 2, 11);
        // The edit is in row 0 (amount 10 to 11), so with arguments 0 and 1 exactly one difference
        // is recorded, and both tables keep eight rows.
        DataSetComparator cmp = new DataSetComparator(DataContext.sales(), changed, 0, 1).run();
        assertEquals(1, cmp.getDataDifferences().size());
        assertNull(cmp.getSizeDifference());
    }

    /** Grouped by region: the group rows agree, the changed amount shows in the detail level. */
    @Test
    void hierarchicalComparison() throws Exception {
        ArrayDataSet changed = DataContext.sales();
        changed.setObject(4, 2, 16);
        HierarchicalDataSetComparator cmp = byRegion(DataContext.sales(), changed);
        assertEquals(2, cmp.getLevelComparators().size());
        assertTrue(cmp.getLevelComparators().get(0).getDataDifferences().isEmpty());
        assertEquals(1, cmp.getLevelComparators().get(1).getDataDifferences().size());
        assertEquals(16, cmp.getLevelComparators().get(1).getDataDifferences().get(0).getValue2());
    }

    private static HierarchicalDataSetComparator byRegion(ArrayDataSet one, ArrayDataSet two) throws Exception {
        WorkingDataSet a = DataContext.working(one);
        WorkingDataSet b = DataContext.working(two);
        // Region then amount ascending, so detail rows come in amount order within each region on
        // both sides; the edits in these tests keep each changed row in its place, e.g. West 15 to
        // 16 still sorts below 25 and 35.
        for (WorkingDataSet w : new WorkingDataSet[] {a, b}) {
            w.addGroup("region", true);
            w.addSortOrder("region", true);
            w.addSortOrder("amount", true);
        }
        HierarchicalDataSetComparator cmp = new HierarchicalDataSetComparator(a, b);
        cmp.run();
        return cmp;
    }

    /** A changed detail is found in every group, not only in the last. */
    @Test
    void hierarchicalComparisonFindsDetailsInEachGroup() throws Exception {
        // One edit per region: East row 0 (10 to 11), North row 3 (40 to 41) and West row 4 (15 to
        // 16), giving three detail differences.
        ArrayDataSet changed = DataContext.sales();
        changed.setObject(0, 2, 11);
        changed.setObject(3, 2, 41);
        changed.setObject(4, 2, 16);
        assertEquals(3, byRegion(DataContext.sales(), changed).getLevelComparators().get(1).getDataDifferences().size());
    }

    /** A renamed group value shows in the group level. */
    @Test
    void hierarchicalComparisonFindsRenamedGroup() throws Exception {
        ArrayDataSet changed = DataContext.sales();
        // Both North rows are renamed, so the whole group is renamed; "Nord" still sorts between
        // "East" and "West", leaving the group at the same position on both sides.
        changed.setObject(3, 0, "Nord");
        changed.setObject(6, 0, "Nord");
        List<DataSetComparator.DataDifference> diffs = byRegion(DataContext.sales(), changed).getLevelComparators().get(0).getDataDifferences();
        assertEquals(1, diffs.size());
        assertEquals("North", diffs.get(0).getValue1());
        assertEquals("Nord", diffs.get(0).getValue2());
    }
}
