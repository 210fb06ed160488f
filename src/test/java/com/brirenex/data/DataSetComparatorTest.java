package com.brirenex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.ArrayDataSet;
import com.brirenex.commons.datarator.DataSetComparator;
import com.brirenex.commons.datarator.HierarchicalDataSetComparator;
import com.brirenex.commons.datarator.WorkingDataSet;

/** D7: differences between two copies of the sales table, one of them changed. */
class DataSetComparatorTest {

    private static ArrayDataSet changedSales() throws Exception {
        ArrayDataSet changed = DataContext.sales();
        changed.setObject(4, 2, 16);
        changed.setObject(8, 0, "South");
        return changed;
    }

    @Test
    void flatComparison() throws Exception {
        DataSetComparator cmp = new DataSetComparator(DataContext.sales(), changedSales()).run();
        assertTrue(cmp.getColumnDifferences().isEmpty());
        assertEquals(1, cmp.getDataDifferences().size());
        DataSetComparator.DataDifference diff = cmp.getDataDifferences().get(0);
        assertEquals(4, diff.getRow());
        assertEquals("amount", diff.getColumn().getName());
        assertEquals(15, diff.getValue1());
        assertEquals(16, diff.getValue2());
        assertEquals(8, cmp.getSizeDifference().getSize1());
        assertEquals(9, cmp.getSizeDifference().getSize2());
    }

    /** Grouped by region: the group rows agree, the changed amount shows in the detail level. */
    @Test
    void hierarchicalComparison() throws Exception {
        WorkingDataSet a = DataContext.working(DataContext.sales());
        ArrayDataSet changed = DataContext.sales();
        changed.setObject(4, 2, 16);
        WorkingDataSet b = DataContext.working(changed);
        for (WorkingDataSet w : new WorkingDataSet[] {a, b}) {
            w.addGroup("region", true);
            w.addSortOrder("region", true);
            w.addSortOrder("amount", true);
        }
        HierarchicalDataSetComparator cmp = new HierarchicalDataSetComparator(a, b);
        cmp.run();
        assertEquals(2, cmp.getLevelComparators().size());
        assertTrue(cmp.getLevelComparators().get(0).getDataDifferences().isEmpty());
        assertEquals(1, cmp.getLevelComparators().get(1).getDataDifferences().size());
        assertEquals(16, cmp.getLevelComparators().get(1).getDataDifferences().get(0).getValue2());
    }
}
