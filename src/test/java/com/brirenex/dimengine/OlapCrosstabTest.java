/*
 * Builds an in-memory olap4j cell set with Sales and Cost on the columns and three Year/Quarter
 * members on the rows. The cell set is loaded into the Olap4jDimensionDataSet bean, and the test
 * checks the trees and cells the bean derives. salesAndCostByQuarter is also reused by the paged
 * crosstab test.
 */
package com.brirenex.dimengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.olap4j.metadata.Member;
import org.olap4j.stub.InMemoryCellSet;

import com.brirenex.commons.dimengine.Olap4jDimensionDataSet;
import com.brirenex.commons.dimengine.TreeNode;

/** A crosstab over an OLAP result: sales and cost by year and quarter. */
class OlapCrosstabTest {

    static Olap4jDimensionDataSet salesAndCostByQuarter() {
        InMemoryCellSet cube = new InMemoryCellSet();
        List<String> time = Arrays.asList("Year", "Quarter");
        List<String> measures = Collections.singletonList("MeasuresLevel");
        // Column order fixes the cell index: Sales is column 0 and Cost is column 1, matching the
        // first argument of setValue below.
        cube.addColumn(cube.member("Measures", measures, "Sales"));
        cube.addColumn(cube.member("Measures", measures, "Cost"));
        Member[] quarters = {
            cube.member("Time", time, "2023", "Q1"),
            cube.member("Time", time, "2023", "Q2"),
            cube.member("Time", time, "2024", "Q1"),
        };
        // Holds one {sales, cost} pair per quarter, in the order of quarters; 2023 Q2 holds 150
        // and 80.
        int[][] values = {{100, 60}, {150, 80}, {120, 70}};
        for (int row = 0; row < quarters.length; row++) {
            cube.addRow(quarters[row]);
            cube.setValue(0, row, values[row][0]);
            cube.setValue(1, row, values[row][1]);
        }
        Olap4jDimensionDataSet ods = DimContext.CTX.getBean("olap4jDimensionDataSet", Olap4jDimensionDataSet.class);
        ods.addMeasure("Sales", "Sum(sales)", "java.lang.Integer");
        ods.addMeasure("Cost", "Sum(cost)", "java.lang.Integer");
        // olapTrees2JSTrees is called last, once the measures and the cell set are in place, and
        // it builds the row and column trees read by the test.
        ods.setCellSet(cube.getCellSet());
        ods.olapTrees2JSTrees();
        return ods;
    }

    /** Also the measure by index and the dimension count of each axis. */
    @Test
    void crosstabFromCellSet() {
        Olap4jDimensionDataSet ods = salesAndCostByQuarter();
        TreeNode rows = ods.getRowAxisNode();
        TreeNode columns = ods.getColumnAxisNode();
        // The row tree groups quarters under their years, so three quarter members give two year
        // nodes.
        assertEquals(Arrays.asList("2023", "2024"), DimContext.names(rows.getChildren()));
        TreeNode q2 = rows.getChildren().get(0).getChildren().get(1);
        assertEquals("Q2", q2.getName());
        assertEquals(Arrays.asList("Sales", "Cost"), DimContext.names(columns.getChildren()));
        // Column child 1 is Cost and q2 is 2023's Q2, so the cell is values[1][1], which is 80.
        assertEquals(80, ods.getMeasure(columns.getChildren().get(1), q2));
        // The count 3 matches the three quarter members, not the two year nodes.
        assertEquals(3, ods.getFullRowCount());

        assertEquals("Sales", ods.getMeasure(0).getName());
        assertEquals(1, ods.getRowDimensionCount());
        assertEquals(1, ods.getColumnDimensionCount());
    }
}
