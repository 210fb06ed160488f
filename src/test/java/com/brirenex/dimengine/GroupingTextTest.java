package com.brirenex.dimengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dimengine.AbstractDateTimeCategorizer;
import com.brirenex.commons.dimengine.JRCategorizerAdapter;
import com.brirenex.commons.dimengine.YearQuarterCategorizer;

/** The report grouping expressions and the SQL grouping text of categorizers. */
class GroupingTextTest {

    @Test
    void reportAndGroupByText() {
        AbstractDateTimeCategorizer quarter = (AbstractDateTimeCategorizer) CategorizerTest.categorizers().getCategorizer("java.sql.Date", "year_quarter");
        JRCategorizerAdapter adapter = quarter.getJRAdapter("orderDate", "java.sql.Date", "quarterGroup");
        String className = quarter.getClass().getName();
        assertEquals(className + ".bucket($F{orderDate})", adapter.getBucketExpression());
        assertEquals("java.lang.Integer", adapter.getBucketExpressionClass());
        assertEquals(className + ".label($V{quarterGroup})", adapter.getHeaderExpression());
        // what the report computes with these expressions
        assertEquals("Q3 2023", YearQuarterCategorizer.label(YearQuarterCategorizer.bucket(Date.valueOf("2023-08-30"))));

        ExpressionFactory factory = DimContext.CTX.getBean("expressionFactory", ExpressionFactory.class);
        // the SQL grouping key: year * 4 + quarter index, as the report's bucket
        assertEquals("((year(orderDate) * 4) + floor((month(orderDate) - 1) / 3))", quarter.getGroupByExpression(factory, "orderDate"));
        assertEquals("year(orderDate)", ((AbstractDateTimeCategorizer) CategorizerTest.categorizers().getCategorizer("java.sql.Date", "year"))
                .getGroupByExpression(factory, "orderDate"));

        JRCategorizerAdapter regions = CategorizerTest.categorizers().getCategorizer("java.lang.String", null)
                .getJRAdapter("region", "java.lang.String", "regionGroup");
        assertEquals("$F{region}", regions.getBucketExpression());
        assertEquals("$V{regionGroup}", regions.getHeaderExpression());
        assertEquals("java.lang.String", regions.getHeaderExpressionClass());
    }

    /** The weekday SQL grouping, run over dates of four weekdays in a database (H2 in memory), gives groups of one weekday each. */
    @Test
    void dayOfWeekGroupsLieWithinOneWeekday() throws Exception {
        String key = groupByText("java.sql.Date", "day_of_week");
        // Sunday, Monday, Monday, Tuesday
        assertEquals(1, firstInt("select count(distinct day_of_week(opened))"
                + " from (values (cast(? as date)), (cast(? as date)), (cast(? as date)), (cast(? as date))) t(opened) group by " + key + " order by 1 desc",
                Date.valueOf("2019-03-31"), Date.valueOf("2019-04-01"), Date.valueOf("2020-03-30"), Date.valueOf("2020-03-31")));
    }

    /** The second-by-day SQL grouping, run over present-day timestamps in H2, gives one group per second of a date. */
    @Test
    void secondByDayGroupsPresentDayTimestamps() throws Exception {
        String key = groupByText("java.sql.Timestamp", "second_by_day");
        assertEquals(3, firstInt("select count(*) from (select count(*)"
                + " from (values (cast(? as timestamp)), (cast(? as timestamp)), (cast(? as timestamp)), (cast(? as timestamp))) t(opened) group by " + key + ") g",
                Timestamp.valueOf("2023-08-30 10:15:20.1"), Timestamp.valueOf("2023-08-30 10:15:20.9"),
                Timestamp.valueOf("2023-08-30 10:15:21"), Timestamp.valueOf("2023-08-31 10:15:20")));
    }

    /** The categorizer's SQL grouping text over the column opened. */
    private static String groupByText(String type, String categorizer) {
        return ((AbstractDateTimeCategorizer) CategorizerTest.categorizers().getCategorizer(type, categorizer))
                .getGroupByExpression(DimContext.CTX.getBean("expressionFactory", ExpressionFactory.class), "opened");
    }

    /** The first column of the first row of the query, run with the given values in H2 in memory. */
    private static int firstInt(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:"); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }
}
