/*
 * Holds the Spring context shared by the dimensional tests, plus helpers that build their inputs.
 * These are an eight-row sales table, working data sets over it from the context's factory, levels
 * built from column info, and a ready-made crosstab of regions by year. The context is created
 * once, when the class is first used, and every test that reads CTX gets its beans from the same
 * instance.
 */
package com.brirenex.dimengine;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.brirenex.commons.datarator.ArrayDataSet;
import com.brirenex.commons.datarator.DataColumnFactory;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.WorkingDataSetFactory;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.BaseQueryLevel;

/** The program's root context, loaded once for the dimensional tests as the host loads it, and a small sales table. */
final class DimContext {

    /**
     * Loaded from the classpath when the class initializes; nothing here closes it, so it stays
     * open for the rest of the run.
     */
    static final ClassPathXmlApplicationContext CTX = new ClassPathXmlApplicationContext("brirenex-context.xml");

    private DimContext() {
    }

    /** region, product, orderDate, amount: eight sales over 2022 and 2023. */
    static ArrayDataSet sales() {
        ArrayDataSet ds = new ArrayDataSet(CTX.getBean("dataColumnFactory", DataColumnFactory.class));
        ds.addColumnInfo("region", "java.lang.String");
        ds.addColumnInfo("product", "java.lang.String");
        ds.addColumnInfo("orderDate", "java.sql.Date");
        ds.addColumnInfo("amount", "java.lang.Integer");
        // Region totals are East 45, North 60 and West 75; year totals are 85 for 2022 and 95 for
        // 2023; the grand total is 180. The amounts are distinct multiples of five from 5 to 40.
        ds.setRowData(new Object[][] {
            {"East", "apple", Date.valueOf("2022-03-15"), 10},
            {"West", "pear", Date.valueOf("2022-07-01"), 25},
            {"East", "pear", Date.valueOf("2023-02-10"), 5},
            {"North", "apple", Date.valueOf("2023-05-20"), 40},
            {"West", "apple", Date.valueOf("2023-08-30"), 15},
            {"East", "plum", Date.valueOf("2022-11-11"), 30},
            {"North", "plum", Date.valueOf("2022-01-05"), 20},
            {"West", "plum", Date.valueOf("2023-12-24"), 35},
        });
        return ds;
    }

    static WorkingDataSetFactory factory() {
        return CTX.getBean("workingDataSetFactory", WorkingDataSetFactory.class);
    }

    static WorkingDataSet working(ArrayDataSet data) throws Exception {
        // The same table is passed as both data arguments. Each call builds a new working data
        // set, so filters or levels added by one test stay in that test's object.
        return factory().getWorkingDataSet(data, data, null);
    }

    /** Sales by region (rows) and year (columns), the measure "sales" = Sum(amount) under each year. */
    static DimensionDataSetImpl salesByRegionAndYear() throws Exception {
        DimensionDataSetImpl dds = (DimensionDataSetImpl) factory().getDimensionDataSet(working(sales()));
        dds.addMeasure("sales", "Sum(amount)", "java.lang.Integer");
        // Region goes on the rows with its default categorizer. orderDate goes on the columns in
        // year buckets labelled through the mask yyyy, and the measures dimension follows it, so
        // the sales node sits under each year.
        dds.addDimension(AxisName.ROWS, level(dds, "region", null, null));
        dds.addDimension(AxisName.COLUMNS, level(dds, "orderDate", "year", "yyyy"));
        dds.addMeasuresDimension(AxisName.COLUMNS);
        return dds;
    }

    static BaseQueryLevel level(WorkingDataSet wds, String field, String categorizer, String mask) {
        // The level takes its field and type from the data set's column info; a null categorizer
        // or mask leaves that setting unset.
        BaseQueryLevel level = new BaseQueryLevel(wds.getColumnInfo(field));
        level.setCategorizerName(categorizer);
        level.setMask(mask);
        return level;
    }

    static List<String> names(List<TreeNode> nodes) {
        List<String> names = new ArrayList<>();
        for (TreeNode node : nodes) {
            names.add(node.getName());
        }
        return names;
    }

    /** The value of the measure under a column node (its only child) for a row node. */
    static Object cell(DimensionDataSetImpl dds, TreeNode row, TreeNode column) {
        // Relies on each column node having the measure as its first child, as
        // salesByRegionAndYear arranges.
        return dds.getMeasure(column.getChildren().get(0), row);
    }
}
