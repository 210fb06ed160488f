/*
 * Holds the Spring application context that the formula tests share and gives them helpers over
 * it: a bean lookup, a three-row orders table, a working data set over a table, and an expression
 * evaluator that resolves names to fields. The context is loaded in a static field when the class
 * is first used, so every test class in the package reuses the same beans and their state, such as
 * the Groovy shell pool.
 */
package com.brirenex.formula;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.brirenex.commons.datarator.ArrayDataSet;
import com.brirenex.commons.datarator.DataColumnFactory;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.datarator.WorkingDataSetFactory;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldResolvingExpressionEvaluator;

/** The program's root context, loaded once for the formula tests as the host loads it, and a small orders table. */
final class FormulaContext {

    /**
     * Static, so the XML context is read once when this class is initialised and is not closed
     * anywhere here.
     */
    static final ClassPathXmlApplicationContext CTX = new ClassPathXmlApplicationContext("brirenex-context.xml");

    private FormulaContext() {
    }

    static <T> T bean(String name, Class<T> type) {
        return CTX.getBean(name, type);
    }

    /** item, Qty, Price, ordered, shipped: three rows. */
    static ArrayDataSet orders() {
        // The column factory bean is needed before columns are added; columns are then named and
        // typed in the order the row arrays use.
        ArrayDataSet ds = new ArrayDataSet(CTX.getBean("dataColumnFactory", DataColumnFactory.class));
        ds.addColumnInfo("item", "java.lang.String");
        ds.addColumnInfo("Qty", "java.lang.Integer");
        ds.addColumnInfo("Price", "java.math.BigDecimal");
        ds.addColumnInfo("ordered", "java.sql.Date");
        ds.addColumnInfo("shipped", "java.sql.Date");
        // Each row must follow the column order item, Qty, Price, ordered, shipped; Qty sums to
        // 100, so each quantity is also its percent of the total.
        ds.setRowData(new Object[][] {
            {"bolt", 10, new BigDecimal("2.50"), Date.valueOf("2024-01-01"), Date.valueOf("2024-01-03")},
            {"nut", 30, new BigDecimal("1.25"), Date.valueOf("2024-01-05"), Date.valueOf("2024-01-15")},
            {"gear", 60, new BigDecimal("4.00"), Date.valueOf("2024-02-01"), Date.valueOf("2024-02-01")},
        });
        return ds;
    }

    static WorkingDataSet working(ArrayDataSet data) throws Exception {
        // The same table is passed as both data arguments, with null as the third.
        return CTX.getBean("workingDataSetFactory", WorkingDataSetFactory.class).getWorkingDataSet(data, data, null);
    }

    /** An evaluator whose variables are the fields of the orders table, each shown by its display name. */
    static FieldResolvingExpressionEvaluator fieldEvaluator() {
        // Keyed by column name; each field carries the name, its Java type and the display name
        // that formula display text uses.
        Map<String, Field> fields = new HashMap<>();
        for (String[] f : new String[][] {{"item", "java.lang.String", "Item"}, {"Qty", "java.lang.Integer", "Quantity"},
                {"Price", "java.math.BigDecimal", "Unit Price"}, {"ordered", "java.sql.Date", "Ordered"},
                {"shipped", "java.sql.Date", "Shipped"}}) {
            BaseField field = new BaseField(f[0], f[1]);
            field.setDisplay(f[2]);
            fields.put(f[0], field);
        }
        FieldResolvingExpressionEvaluator eval = new FieldResolvingExpressionEvaluator(
                CTX.getBean("expressionEvaluator", ExpressionEvaluator.class));
        // The lookup is a plain map get, so an unknown name resolves to null instead of failing,
        // which FormulaTest relies on for undefined variables.
        eval.setFieldResolver(fields::get);
        return eval;
    }
}
