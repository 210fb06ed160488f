/*
 * Turns selected crosstab members into filter expressions and checks each filter by running it
 * over a new working copy of the sales data and collecting the amount column. PathExpressionMapper
 * unions the expressions of region paths, a year node on the column axis gives a date-range
 * filter, and under a level member limit the second row child stands for the regions past the
 * limit. Results are compared as sets, so row order and repeated amounts do not affect the checks.
 */
package com.brirenex.dimengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.PathExpressionMapper;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.BaseQueryLevel;

/** Filters built from selected crosstab members select exactly their rows. */
class MemberFilterTest {

    /**
     * Each call builds a new working data set, so filters from earlier calls never stack; the
     * filter goes in as its printed text and is read back from that text.
     */
    static Set<Object> amounts(Expression filter) throws Exception {
        WorkingDataSet wds = DimContext.working(DimContext.sales());
        wds.addFilter(filter.toString());
        Set<Object> amounts = new HashSet<>();
        for (int row = 0; row < wds.getRowCount(); row++) {
            amounts.add(wds.getObject(row, "amount"));
        }
        return amounts;
    }

    @Test
    void filterFromSelectedMembers() throws Exception {
        DimensionDataSetImpl dds = DimContext.salesByRegionAndYear();
        Expression east = new PathExpressionMapper(dds)
                .getUnionOfPathExpressions(true, Collections.singletonList(new TreePath(Arrays.asList("East"))));
        // East alone keeps amounts 10, 5 and 30; adding West below adds 25, 15 and 35.
        assertEquals(new HashSet<Object>(Arrays.asList(10, 5, 30)), amounts(east));

        Expression eastOrWest = new PathExpressionMapper(dds).getUnionOfPathExpressions(true,
                Arrays.asList(new TreePath(Arrays.asList("East")), new TreePath(Arrays.asList("West"))));
        assertEquals(new HashSet<Object>(Arrays.asList(10, 5, 30, 25, 15, 35)), amounts(eastOrWest));

        // A year member selects its year's range of dates.
        TreeNode y2023 = dds.getColumnAxisNode().getChildren().get(1);
        assertEquals("orderDate in (d'2023-01-01':d'2023-12-31')", y2023.getExpression(dds.getExpressionEvaluator()).toString());
        assertEquals("orderDate in (d'2023-01-01':d'2023-12-31')",
                y2023.getMember().getExpression(dds.getExpressionEvaluator()).toString());
        // Used as a filter, the year expression keeps only 2023's rows, whose amounts are 5, 40,
        // 15 and 35.
        assertEquals(new HashSet<Object>(Arrays.asList(5, 40, 15, 35)), amounts(y2023.getExpression(dds.getExpressionEvaluator())));
    }

    /** Over a level's member limit, the "Other" member (North and West) selects the rows of its values. */
    @Test
    void filterFromOtherMember() throws Exception {
        // The data set is made here without a preset layout so the region level's limit can be set
        // before the level is added to the rows.
        DimensionDataSetImpl dds = (DimensionDataSetImpl) DimContext.factory().getDimensionDataSet(DimContext.working(DimContext.sales()));
        BaseQueryLevel region = DimContext.level(dds, "region", null, null);
        region.setMaxMembers(2);
        dds.addDimension(AxisName.ROWS, region);
        // With maxMembers 2, child 1 of the row root is the Other member named in the doc comment,
        // and its filter covers both North and West.
        TreeNode other = dds.getRowAxisNode().getChildren().get(1);
        assertEquals(new HashSet<Object>(Arrays.asList(40, 20, 25, 15, 35)), amounts(other.getExpression(dds.getExpressionEvaluator())));
    }
}
