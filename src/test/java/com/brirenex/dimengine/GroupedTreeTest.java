package com.brirenex.dimengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dimengine.TreeNode;

/** The tree of a grouped table: one node per region, and under it one per product. */
class GroupedTreeTest {

    @Test
    void treeOfGroups() throws Exception {
        WorkingDataSet wds = DimContext.working(DimContext.sales());
        wds.addLevel("region");
        wds.addLevel("product");
        TreeNode root = wds.getTreeNode();
        assertEquals(Arrays.asList("East", "North", "West"), DimContext.names(root.getChildren()));
        TreeNode north = root.getChildren().get(1);
        assertEquals(Arrays.asList("apple", "plum"), DimContext.names(north.getChildren()));
        assertEquals(2, north.getSet().cardinality());
        assertEquals(3, root.getChildren().get(0).getSet().cardinality());
    }

    /** A filter, added before or after the tree is built, leaves only its rows in the tree. */
    @Test
    void filteredTree() throws Exception {
        WorkingDataSet wds = DimContext.working(DimContext.sales());
        wds.addLevel("region");
        wds.addFilter("amount >= 20");
        assertEquals(5, wds.getTreeNode().getSet().cardinality());
        wds.addFilter("region == 'West'");
        TreeNode root = wds.getTreeNode();
        assertEquals(Arrays.asList("West"), DimContext.names(root.getChildren()));
        assertEquals(2, root.getSet().cardinality());
    }
}
