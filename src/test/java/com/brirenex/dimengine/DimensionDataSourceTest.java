/*
 * Wraps the region-by-year crosstab in the report engine's multi-axis data source, then reads back
 * its levels, measures, axis nodes and cell values through the engine's interfaces. Total nodes
 * appear with a null value and report isTotal, so the region list ends in null where the crosstab
 * itself shows All.
 */
package com.brirenex.dimengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.sf.jasperreports.engine.analytics.data.Axis;
import net.sf.jasperreports.engine.analytics.data.AxisLevelNode;
import net.sf.jasperreports.engine.analytics.data.MeasureValue;

import com.brirenex.commons.datarator.jr.DimensionDataSource;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;

/** The crosstab as the report engine's multi-axis data source. */
class DimensionDataSourceTest {

    @Test
    void multiAxisDataSource() throws Exception {
        DimensionDataSetImpl dds = DimContext.salesByRegionAndYear();
        DimensionDataSource source = new DimensionDataSource();
        // The same crosstab object is passed for both arguments.
        source.setData(dds, dds);

        assertEquals("region", source.getAxisLevels(Axis.ROWS).get(0).getName());
        assertEquals(String.class, source.getAxisLevels(Axis.ROWS).get(0).getValueType());
        assertEquals("orderDate", source.getAxisLevels(Axis.COLUMNS).get(0).getName());
        assertEquals("sales", source.getMeasures().get(0).getName());

        AxisLevelNode rows = source.getAxisRootNode(Axis.ROWS);
        List<Object> regions = new ArrayList<>();
        for (AxisLevelNode node : rows.getChildren()) {
            regions.add(node.getValue());
        }
        // The All node comes through as a null value.
        assertEquals(Arrays.asList("East", "North", "West", null), regions);
        AxisLevelNode north = rows.getChildren().get(1);
        AxisLevelNode allRegions = rows.getChildren().get(3);
        assertTrue(allRegions.isTotal());
        AxisLevelNode y2023 = source.getAxisRootNode(Axis.COLUMNS).getChildren().get(1);
        AxisLevelNode allYears = source.getAxisRootNode(Axis.COLUMNS).getChildren().get(2);

        List<? extends MeasureValue> northIn2023 = source.getMeasureValues(north, y2023);
        assertEquals("sales", northIn2023.get(0).getMeasure().getName());
        // North's only 2023 sale is row 3, with amount 40.
        assertEquals(40, ((Number) northIn2023.get(0).getValue()).intValue());
        // Both All nodes meet at the grand total of all eight amounts, 180; this call passes the
        // column node first.
        assertEquals(180, ((Number) source.getMeasureValues(allYears, allRegions).get(0).getValue()).intValue());
    }
}
