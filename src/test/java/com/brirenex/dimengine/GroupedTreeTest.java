package com.brirenex.dimengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dimengine.TreeNode;

/** M8: the tree of a grouped table: one node per region, and under it one per product. */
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
}
