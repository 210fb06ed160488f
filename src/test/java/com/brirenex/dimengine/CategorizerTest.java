/*
 * Checks which dimension members the context's categorizers produce, over the sales table and over
 * a small table with discriminator keys. A categorizer is looked up by value type and categorizer
 * name; null gives year buckets for dates and distinct values for strings. createDimension turns a
 * column of a working data set into ordered members ending in All, and the other members carry a
 * row set of source row indices.
 */
package com.brirenex.dimengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.ArrayDataSet;
import com.brirenex.commons.datarator.DataColumnFactory;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.dimengine.DataDiscriminator;
import com.brirenex.commons.dimengine.Dimension;
import com.brirenex.commons.dimengine.DimensionMember;

/** The context's categorizers: date buckets, number ranges, distinct values. */
class CategorizerTest {

    static CategorizerFactory categorizers() {
        return DimContext.CTX.getBean("categorizerFactory", CategorizerFactory.class);
    }

    /**
     * Reads members by index from 0 to size - 1, so the All member, which comes last, is included.
     */
    static List<String> memberNames(Dimension dim) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < dim.size(); i++) {
            names.add(dim.getMember(i).getName());
        }
        return names;
    }

    static Dimension dimension(WorkingDataSet wds, String type, String categorizer, String field) {
        // Combines the lookup and createDimension in one step, for tests that change no
        // categorizer settings.
        return categorizers().getCategorizer(type, categorizer).createDimension(wds, field);
    }

    @Test
    void dateBucketsAndDistinctValues() throws Exception {
        WorkingDataSet wds = DimContext.working(DimContext.sales());
        // Without a categorizer name, dates fall into yearly buckets named by their first day.
        assertEquals(Arrays.asList("2022-01-01", "2023-01-01", "All"), memberNames(dimension(wds, "java.sql.Date", null, "orderDate")));
        // Only quarters that hold rows become members: no sale falls between April and June 2022,
        // so 2022-04-01 is absent.
        assertEquals(Arrays.asList("2022-01-01", "2022-07-01", "2022-10-01", "2023-01-01", "2023-04-01", "2023-07-01", "2023-10-01", "All"),
                memberNames(dimension(wds, "java.sql.Date", "quarter", "orderDate")));
        Dimension days = dimension(wds, "java.sql.Date", "day_of_week", "orderDate");
        // Weekdays come in week order starting from Sunday, and only where sales exist; Monday and
        // Thursday have none.
        assertEquals(Arrays.asList("Sunday", "Tuesday", "Wednesday", "Friday", "Saturday", "All"), memberNames(days));
        // Member 3 is Friday. 2022-07-01, 2023-02-10 and 2022-11-11 are all Fridays, in rows 1, 2
        // and 5.
        assertEquals(3, days.getMember(3).getRowSet().cardinality());
        assertEquals(Arrays.asList("East", "North", "West", "All"), memberNames(dimension(wds, "java.lang.String", null, "region")));
        // The day categorizer keeps the value type of the source column.
        assertEquals("java.sql.Date", dimension(wds, "java.sql.Date", "day", "orderDate").getType());
    }

    /** Amounts 5..40 in at most ten ranges: ranges of five. */
    @Test
    void numberRanges() throws Exception {
        WorkingDataSet wds = DimContext.working(DimContext.sales());
        Categorizer ranges = categorizers().getCategorizer("java.lang.Integer", "range");
        // A cap of ten members makes the step five over the span 5 to 40, giving eight buckets.
        ranges.setMaxMembers(10);
        Dimension dim = ranges.createDimension(wds, "amount");
        assertEquals(Arrays.asList("5.0", "10.0", "15.0", "20.0", "25.0", "30.0", "35.0", "40.0", "All"), memberNames(dim));
        // Every amount is a distinct multiple of five, so each bucket holds one row; bucket 10.0
        // holds row 0.
        assertEquals(1, dim.getMember(1).getRowSet().cardinality());
    }

    /** The details categorizer: one member per kept row, named and holding its source row, then All. */
    @Test
    void detailsMemberPerRow() throws Exception {
        WorkingDataSet wds = DimContext.working(DimContext.sales());
        wds.addFilter("amount >= 20");
        // The field argument is null because the details categorizer makes members from rows, not
        // from a column's values.
        Dimension dim = categorizers().getDetailsCategorizer().createDimension(wds, null);
        // Rows 0 and 2, with amounts 10 and 5, fail the filter; the member names are the remaining
        // source row indices.
        assertEquals(Arrays.asList("1", "3", "5", "6", "7", "All"), memberNames(dim));
        assertEquals(1, dim.getMember(2).getRowSet().cardinality());
        // Member 2 is named 5, and its row set has bit 5 set: the source row, not the position
        // among the kept rows.
        assertEquals(true, dim.getMember(2).getRowSet().get(5));
    }

    /** A quarter categorizer leaves out the null of a subtotal row (its discriminator key is not the detail key). */
    @Test
    void quarterSkipsAggregatedRows() throws Exception {
        ArrayDataSet data = new ArrayDataSet(DimContext.CTX.getBean("dataColumnFactory", DataColumnFactory.class));
        data.addColumnInfo("orderDate", "java.sql.Date");
        data.addColumnInfo("amount", "java.lang.Integer");
        data.addColumnInfo("JS_Discriminator_COL", "java.lang.String");
        data.setRowData(new Object[][] {
            {Date.valueOf("2023-02-10"), 5, "2|0"},
            {Date.valueOf("2023-08-30"), 15, "2|0"},
            {null, 20, "1|0"},
        });
        Categorizer quarter = categorizers().getCategorizer("java.sql.Date", "quarter");
        ((DataDiscriminator) quarter).setDiscriminatorKeyForNonAggregatedField("2|0");
        // Only rows keyed 2|0 are categorized, so the null date in row 2 makes no member. That
        // leaves two quarter members plus All.
        Dimension dim = quarter.createDimension(DimContext.working(data), "orderDate");
        assertEquals(3, dim.size());
        for (int i = 0; i < dim.size(); i++) {
            DimensionMember member = dim.getMember(i);
            // The All member is bypassed by substituting 1, so only the two quarters' row sets are
            // checked, each holding one row.
            assertEquals(1, member.isAll() ? 1 : member.getRowSet().cardinality());
        }
    }
}
