/*
 * Builds crosstabs over the sales table with regions on the rows and year buckets carrying the
 * sales measure on the columns, then reads the axis trees and cells. A cell is read by pairing a
 * row node with a measure node, the only child under each year node. Further tests collapse a row
 * level with one toggled node, cap the number of axis nodes, look nodes up by path, and store an
 * axis tree in the tree node cache bean.
 */
package com.brirenex.dimengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.QueryKey;
import com.brirenex.commons.datarator.TreeNodeCache;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.query.AxisName;

/** An in-memory crosstab of sales by region and year, with "All" totals. */
class CrosstabTest {

    @Test
    void salesByRegionAndYearWithTotals() throws Exception {
        DimensionDataSetImpl dds = DimContext.salesByRegionAndYear();
        TreeNode rows = dds.getRowAxisNode();
        TreeNode columns = dds.getColumnAxisNode();
        assertEquals(Arrays.asList("East", "North", "West", "All"), DimContext.names(rows.getChildren()));
        assertEquals(Arrays.asList("2022-01-01", "2023-01-01", "All"), DimContext.names(columns.getChildren()));
        // The measures dimension, added last on the columns, puts one sales node under each year
        // node.
        assertEquals(Collections.singletonList("sales"), DimContext.names(columns.getChildren().get(0).getChildren()));

        TreeNode east = rows.getChildren().get(0);
        TreeNode west = rows.getChildren().get(2);
        TreeNode allRegions = rows.getChildren().get(3);
        TreeNode y2022 = columns.getChildren().get(0);
        TreeNode y2023 = columns.getChildren().get(1);
        TreeNode allYears = columns.getChildren().get(2);
        // East in 2022 is 10 + 30 = 40, from rows 0 and 5.
        assertEquals(40, ((Number) DimContext.cell(dds, east, y2022)).intValue());
        // West in 2023 is 15 + 35 = 50.
        assertEquals(50, ((Number) DimContext.cell(dds, west, y2023)).intValue());
        assertEquals(75, ((Number) DimContext.cell(dds, west, allYears)).intValue());
        // All regions in 2023 come to 5 + 40 + 15 + 35 = 95; the 2022 column sums to 85.
        assertEquals(95, ((Number) DimContext.cell(dds, allRegions, y2023)).intValue());
        assertEquals(180, ((Number) DimContext.cell(dds, allRegions, allYears)).intValue());
        // Looking West's own path back up returns a node equal to West.
        assertEquals(dds.getNodeByPath(AxisName.ROWS, west.getPath()), west);
    }

    /** Two row levels: a collapsed region level shows only its totals, except for the toggled region;
     * over the node limit, an axis keeps only its totals. */
    @Test
    void expandToggleAndNodeLimit() throws Exception {
        DimensionDataSetImpl dds = (DimensionDataSetImpl) DimContext.factory().getDimensionDataSet(DimContext.working(DimContext.sales()));
        dds.addMeasure("sales", "Sum(amount)", "java.lang.Integer");
        com.brirenex.commons.query.BaseQueryLevel region = DimContext.level(dds, "region", null, null);
        region.setExpanded(false);
        // The toggled entry names East by its slash-separated path from the root, and it is added
        // before the dimensions are.
        dds.getAxis(AxisName.ROWS).getToggledNodes().add("/East");
        dds.addDimension(AxisName.ROWS, region);
        dds.addDimension(AxisName.ROWS, DimContext.level(dds, "product", null, null));
        dds.addMeasuresDimension(AxisName.COLUMNS);
        TreeNode rows = dds.getRowAxisNode();
        // East is toggled, so it keeps its products with All last; North, collapsed, shows only
        // All.
        assertEquals(Arrays.asList("apple", "pear", "plum", "All"), DimContext.names(rows.getChildren().get(0).getChildren()));
        assertEquals(Collections.singletonList("All"), DimContext.names(rows.getChildren().get(1).getChildren()));
        // Child 1 under East is pear, whose only sale is row 2 with amount 5.
        TreeNode eastPears = rows.getChildren().get(0).getChildren().get(1);
        assertEquals(5, ((Number) dds.getMeasure(dds.getColumnAxisNode().getChildren().get(0), eastPears)).intValue());

        DimensionDataSetImpl limited = DimContext.salesByRegionAndYear();
        // With a limit of 2, the row axis, which would otherwise hold four nodes under its root,
        // is cut down to All alone.
        limited.setAxisNodeLimit(2);
        assertEquals(Collections.singletonList("All"), DimContext.names(limited.getRowAxisNode().getChildren()));
    }

    /** A region left out over the node limit is no longer found by its path. */
    @Test
    void nodeLimitLeavesNoPathToDroppedNodes() throws Exception {
        DimensionDataSetImpl limited = DimContext.salesByRegionAndYear();
        limited.setAxisNodeLimit(2);
        // East was dropped by the limit, so no node answers its path and the lookup returns null.
        assertNull(limited.getNodeByPath(AxisName.ROWS, new TreePath(Arrays.asList("East"))));
    }

    /** A row tree kept in the tree cache is read back as a copy whose regions are found by name and path. */
    @Test
    void cachedRowTreeFindsItsNodes() throws Exception {
        DimensionDataSetImpl dds = DimContext.salesByRegionAndYear();
        TreeNode west = dds.getRowAxisNode().getChildren().get(2);
        TreeNodeCache trees = DimContext.CTX.getBean("treeNodeCache", TreeNodeCache.class);
        QueryKey key = new QueryKey("sales by region", "crosstab-1");
        // Both axis trees are stored under one key, and getTreeNode with that key returns the row
        // tree, the first one passed.
        trees.putTreeNode(key, dds.getRowAxisNode(), dds.getColumnAxisNode());
        TreeNode cached = trees.getTreeNode(key);
        assertEquals("West", cached.getChild("West").getName());
        // West's path, taken from the original tree, finds the matching node in the cached one.
        assertEquals("West", cached.getChildByPath(west.getPath()).getName());
    }
}
