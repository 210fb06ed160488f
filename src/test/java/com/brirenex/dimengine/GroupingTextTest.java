package com.brirenex.dimengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.dataset.expr.ExpressionFactory;
import com.brirenex.commons.dimengine.AbstractDateTimeCategorizer;
import com.brirenex.commons.dimengine.JRCategorizerAdapter;
import com.brirenex.commons.dimengine.YearQuarterCategorizer;

/** M7: the report grouping expressions and the SQL grouping text of categorizers. */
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
}
