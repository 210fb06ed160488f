/*
 * Tests view one page of a working data set over the sales table through PagedWorkingDataSet.
 */
package com.brirenex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.PagedWorkingDataSet;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetIterator;

/** One page of a sorted working data set. */
class PagedWorkingDataSetTest {

    @Test
    void iteratorYieldsOnlyThePage() throws Exception {
        WorkingDataSet parent = DataContext.working(DataContext.sales());
        parent.addSortOrder("amount", true);
        // Ascending amounts are 5, 10, 15, 20, 25, 30, 35, 40, and arguments 2 and 3 must yield
        // 15, 20, 25, the three rows from index 2.
        PagedWorkingDataSet page = new PagedWorkingDataSet(parent, 2, 3, true);
        List<Object> amounts = new ArrayList<>();
        for (DataSetIterator it = page.getIterator(); it.next();) {
            amounts.add(it.getObject("amount"));
        }
        assertEquals(Arrays.asList(15, 20, 25), amounts);
    }

    /** A level column added through the page lands on the parent's all level. */
    @Test
    void levelColumnGoesToTheAllLevel() throws Exception {
        WorkingDataSet parent = DataContext.working(DataContext.sales());
        // The all level is added before the page is built, so level 0 exists to take the page's
        // level column.
        parent.addAllLevel();
        PagedWorkingDataSet page = new PagedWorkingDataSet(parent, 0, 10, true);
        page.addLevelColumn("total", "Sum(amount)", "java.lang.Integer");
        assertEquals("total", parent.getLevel(0).getColumnInfoList().get(0).getName());
        assertEquals("Sum(amount)", parent.getLevel(0).getColumnInfoList().get(0).getExpression());
    }
}
