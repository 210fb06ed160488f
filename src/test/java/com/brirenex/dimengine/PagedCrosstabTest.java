/*
 * Wraps a crosstab in PagedMultidimensionalDataset with one offset and one page size per axis and
 * checks which level-1 row names fall in the page. Index 0 of both arrays is left unpaged, with
 * offset 0 and size Integer.MAX_VALUE, while index 1 pages the rows from row 1. Each construction
 * gets clones of the shared arrays, so no paged set can alter the constants for another. The tests
 * cover trees built before wrapping, trees made by a builder, and an OLAP crosstab.
 */
package com.brirenex.dimengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.PagedMultidimensionalDataset;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.AxisName;

/** A page of a crosstab's rows, two rows from row 1. */
class PagedCrosstabTest {

    private static final int[] OFFSETS = {0, 1};
    private static final int[] PAGE_SIZES = {Integer.MAX_VALUE, 2};

    /**
     * Drains the iterator into a list of node names, keeping iteration order.
     */
    static List<String> pageNames(Iterator<TreeNode> nodes) {
        List<String> names = new ArrayList<>();
        while (nodes.hasNext()) {
            names.add(nodes.next().getName());
        }
        return names;
    }

    @Test
    void pageOfRows() throws Exception {
        DimensionDataSetImpl dds = DimContext.salesByRegionAndYear();
        PagedMultidimensionalDataset paged = new PagedMultidimensionalDataset(dds, OFFSETS.clone(), PAGE_SIZES.clone());
        TreeNode rows = paged.getRowAxisNode();
        // With offset 1 and size 2 the page holds level-1 rows 1 and 2, which are North and West.
        assertEquals(Arrays.asList("North", "West"), pageNames(rows.iterateLevel(1)));
        TreeNode north = rows.getChildren().get(1);
        TreeNode allYears = paged.getColumnAxisNode().getChildren().get(2);
        // getMeasure returns an Object, so the value goes through Number to compare 60 whatever
        // its numeric class is.
        assertEquals(60, ((Number) paged.getMeasure(allYears.getChildren().get(0), north)).intValue());
    }

    /** The rest of the rows from row 1, the total included, with no page size. */
    @Test
    void restOfRowsFromOffset() throws Exception {
        PagedMultidimensionalDataset paged = new PagedMultidimensionalDataset(DimContext.salesByRegionAndYear(),
                OFFSETS.clone(), new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE});
        // With no size limit the page runs from row 1 to the end of the level, which takes in the
        // All total.
        assertEquals(Arrays.asList("North", "West", "All"), pageNames(paged.getRowAxisNode().iterateLevel(1)));
    }

    /** The page holds when the crosstab's own tree was built first, when the tree comes from a builder
     * of the paged data set, and over an OLAP crosstab. */
    @Test
    void pageOfTreesBuiltElsewhere() throws Exception {
        DimensionDataSetImpl dds = DimContext.salesByRegionAndYear();
        // Called only to build the wrapped crosstab's own row tree before the paged set exists.
        dds.getRowAxisNode();
        PagedMultidimensionalDataset paged = new PagedMultidimensionalDataset(dds, OFFSETS.clone(), PAGE_SIZES.clone());
        assertEquals(Arrays.asList("North", "West"), pageNames(paged.getRowAxisNode().iterateLevel(1)));

        DimensionDataSetImpl other = DimContext.salesByRegionAndYear();
        PagedMultidimensionalDataset pagedOther = new PagedMultidimensionalDataset(other, OFFSETS.clone(), PAGE_SIZES.clone());
        // Here the row tree comes from a builder that the paged set makes for the wrapped set's
        // row axis, handed to getAxisRootNode.
        TreeNode rows = pagedOther.getAxisRootNode(AxisName.ROWS, pagedOther.createTreeNodeBuilder(other.getAxis(AxisName.ROWS)));
        assertEquals(Arrays.asList("North", "West"), pageNames(rows.iterateLevel(1)));

        PagedMultidimensionalDataset pagedOlap = new PagedMultidimensionalDataset(OlapCrosstabTest.salesAndCostByQuarter(),
                OFFSETS.clone(), new int[] {Integer.MAX_VALUE, 1});
        // Level 2 of the OLAP rows holds the quarters, 2023 Q1, 2023 Q2 and 2024 Q1, so offset 1
        // with size 1 leaves only Q2.
        assertEquals(Arrays.asList("Q2"), pageNames(pagedOlap.getRowAxisNode().iterateLevel(2)));
    }
}
