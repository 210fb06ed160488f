/*
 * Checks how member labels come out when a formatter is passed to getLabel, and how the number,
 * date-time and time formatters render single values under a fixed locale and time zone. Year
 * members take their label from the level's yyyy mask and range members from the categorizer's
 * number mask. All and the fold-over member pass plain text to the formatter.
 */
package com.brirenex.dimengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.Dimension;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.formatting.CategorizationFormatter;
import com.brirenex.commons.dimengine.formatting.Formatter;
import com.brirenex.commons.dimengine.formatting.formatters.DateTimeFormatter;
import com.brirenex.commons.dimengine.formatting.formatters.NumberFormatter;
import com.brirenex.commons.dimengine.formatting.formatters.TimeFormatter;

/** Member labels through the categorizer's mask, and the value formatters. */
class LabelTest {

    @Test
    void memberLabels() throws Exception {
        CategorizationFormatter labels = new CategorizationFormatter(Locale.US);
        DimensionDataSetImpl dds = DimContext.salesByRegionAndYear();
        TreeNode columns = dds.getColumnAxisNode();
        // The year member is named 2022-01-01 but labelled 2022, through the yyyy mask set in
        // salesByRegionAndYear.
        assertEquals("2022", columns.getChildren().get(0).getMember().getLabel(labels));
        assertEquals("All", columns.getChildren().get(2).getMember().getLabel(labels));
        assertEquals("sales", columns.getChildren().get(0).getChildren().get(0).getMember().getLabel(labels));
        assertEquals("West", dds.getRowAxisNode().getChildren().get(2).getMember().getLabel(labels));

        WorkingDataSet wds = DimContext.working(DimContext.sales());
        Categorizer ranges = CategorizerTest.categorizers().getCategorizer("java.lang.Integer", "range");
        ranges.setMaxMembers(10);
        // The mask is set before createDimension; member 1, the bucket starting at 10, is labelled
        // 10.0.
        ranges.setMask("#,##0.0");
        assertEquals("10.0", ranges.createDimension(wds, "amount").getMember(1).getLabel(labels));
    }

    /** A formatter's text is the label of "All" and of a range member's "Other". */
    @Test
    void formatterGivesTheLabel() throws Exception {
        // Upper-cases whatever text it receives, so the asserts reveal the text each member hands
        // to the formatter.
        Formatter<Object> upper = (value, arg) -> String.valueOf(value).toUpperCase();
        Categorizer years = CategorizerTest.categorizers().getCategorizer("java.sql.Date", "year");
        // A cap of one keeps the first year as its own member and folds the rest into a member
        // whose name stays 2023-01-01 but whose label text is Other.
        years.setMaxMembers(1);
        Dimension dim = years.createDimension(DimContext.working(DimContext.sales()), "orderDate");
        assertEquals(Arrays.asList("2022-01-01", "2023-01-01", "All"), CategorizerTest.memberNames(dim));
        assertEquals("OTHER", dim.getMember(1).getLabel(upper));
        assertEquals("ALL", dim.getMember(2).getLabel(upper));
    }

    @Test
    void valueFormatters() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        assertEquals("1,234.50", new NumberFormatter("#,##0.00", Locale.US, false).format(1234.5));
        // With no pattern, the number is written in plain decimal form rather than as 1.5E-10.
        assertEquals("0.00000000015", new NumberFormatter(null, Locale.US, false).format(1.5E-10));
        assertEquals("2023-08-30 14:05", new DateTimeFormatter("yyyy-MM-dd HH:mm", Locale.US, utc, false)
                .format(new Timestamp(1693404300000L)));
        // 50,700,000 ms is 50,700 s, which is 14 h 5 min after midnight UTC, so HH:mm gives 14:05.
        assertEquals("14:05", new TimeFormatter("HH:mm", Locale.US, utc, null, false).format(new Time(50700000L)));
        // A null value formats to an empty string.
        assertEquals("", new TimeFormatter("HH:mm", Locale.US, utc, null, false).format(null));
    }
}
