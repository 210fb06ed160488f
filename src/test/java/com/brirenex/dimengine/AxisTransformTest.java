/*
 * Builds crosstabs whose row axis carries a transformation, then checks the order of the resulting
 * row tree and one measure cell. Each test first creates a dimension data set only to look up
 * column info for its levels. It then attaches the transformation to a row axis and builds the
 * real crosstab through crosstab(), which adds the sales measure and initializes the row axis from
 * that axis object.
 */
package com.brirenex.dimengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.dimengine.axistransform.MultiTransform;
import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;
import com.brirenex.commons.dimengine.axistransform.SortAxisByMeasure;
import com.brirenex.commons.dimengine.axistransform.TopOrBottomN;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.BaseQueryAxis;
import com.brirenex.commons.query.QueryLevel;

/** Row axes transformed through the context's transformer factory. */
class AxisTransformTest {

    /** A row axis as the host hands it in: its levels and its transformation. */
    static class RowAxis extends BaseQueryAxis {
        /**
         * Fixes the axis name to ROWS and takes the levels as given; the transformation is set
         * separately through transform.
         */
        RowAxis(List<QueryLevel> levels) {
            super(AxisName.ROWS);
            setVisibleLevels(levels);
        }

        void transform(AxisTransformation transformation) {
            setTransform(transformation);
        }
    }

    /**
     * Creates a fresh data set over a new copy of the sales table, so the levels handed in were
     * built against a different data set object. Puts the measures on the columns, which makes
     * column child 0 the sales node.
     */
    static DimensionDataSetImpl crosstab(RowAxis rows) throws Exception {
        DimensionDataSetImpl dds = (DimensionDataSetImpl) DimContext.factory().getDimensionDataSet(DimContext.working(DimContext.sales()));
        dds.addMeasure("sales", "Sum(amount)", "java.lang.Integer");
        dds.initAxis(rows);
        dds.addMeasuresDimension(AxisName.COLUMNS);
        return dds;
    }

    /** Top 2 regions by sales, the rest in "Other". */
    @Test
    void topTwoWithOther() throws Exception {
        DimensionDataSetImpl dds = (DimensionDataSetImpl) DimContext.factory().getDimensionDataSet(DimContext.working(DimContext.sales()));
        RowAxis rows = new RowAxis(Arrays.<QueryLevel>asList(DimContext.level(dds, "region", null, null)));
        // Ranks regions along the sales path and keeps two. With West at 75, North at 60 and East
        // at 45, West and North stay, and East falls into other_node ahead of All.
        rows.transform(new TopOrBottomN(new TreePath(Arrays.asList("sales")), false, 2, true, false, rows.getVisibleLevels()));
        dds = crosstab(rows);
        TreeNode root = dds.getRowAxisNode();
        assertEquals(Arrays.asList("West", "North", "other_node", "All"), DimContext.names(root.getChildren()));
        TreeNode sales = dds.getColumnAxisNode().getChildren().get(0);
        // The other node's sales equal East's own total, 10 + 5 + 30 = 45, because East is the
        // only region folded into it.
        assertEquals(45, ((Number) dds.getMeasure(sales, root.getChildren().get(2))).intValue());
    }

    /** Regions by name descending, and within each region the products by sales ascending. */
    @Test
    void combinedSortByHeaderAndMeasure() throws Exception {
        DimensionDataSetImpl dds = (DimensionDataSetImpl) DimContext.factory().getDimensionDataSet(DimContext.working(DimContext.sales()));
        QueryLevel region = DimContext.level(dds, "region", null, null);
        RowAxis rows = new RowAxis(Arrays.<QueryLevel>asList(region, DimContext.level(dds, "product", null, null)));
        // The header sort applies to the region level alone; the measure sort applies to the
        // visible levels.
        rows.transform(new MultiTransform(rows, new SortAxisByHeader(region, false),
                new SortAxisByMeasure(new TreePath(Arrays.asList("sales")), true, rows.getVisibleLevels())));
        dds = crosstab(rows);
        TreeNode root = dds.getRowAxisNode();
        // Sorting region names descending gives West, North, East; All stays last.
        assertEquals(Arrays.asList("West", "North", "East", "All"), PagedCrosstabTest.pageNames(root.iterateLevel(1)));
        TreeNode east = root.getChild("East");
        // Inside East the products rank by sales ascending: pear 5, apple 10, plum 30, with All
        // last.
        assertEquals(Arrays.asList("pear", "apple", "plum", "All"), PagedCrosstabTest.pageNames(east.iterateLevel(1)));
    }
}
