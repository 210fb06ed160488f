/*
 * Checks the formula factory from the shared context: its catalogue of operator ids, building
 * formulas from argument strings or an expression, evaluating them over the orders table into
 * columns, and turning them back into DomEL, display text and JSON. The helper formula() builds
 * each formula with the field-aware evaluator, so string arguments that name a column become
 * fields and others become constants. Evaluation runs against a fresh working data set per test,
 * built from FormulaContext.
 */
package com.brirenex.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.MessageSource;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldResolvingExpressionEvaluator;
import com.brirenex.commons.formula.FieldVariable;
import com.brirenex.commons.formula.Formula;
import com.brirenex.commons.formula.FormulaAdaptor;
import com.brirenex.commons.formula.FormulaFactory;
import com.brirenex.commons.formula.PercentFormulaImpl;

/** The formula catalogue of the context, formulas evaluated over the orders table, their DomEL, display and JSON. */
class FormulaTest {

    /**
     * Instance fields: JUnit makes a new test instance per method, so each test gets a fresh
     * evaluator, while the factory is the one shared bean.
     */
    private final FormulaFactory factory = FormulaContext.bean("formulaFactory", FormulaFactory.class);
    private final FieldResolvingExpressionEvaluator eval = FormulaContext.fieldEvaluator();

    /** By id, by operator, from argument strings, from an expression string. */
    @Test
    void catalogueAndBuilding() {
        assertTrue(factory.getAvailableFormulaOperators().containsAll(
                Arrays.asList("formula.add", "formula.percent", "formula.rank", "formula.dateDiffInDays", "formula.length")));
        // Operator names are looked up without the "formula." prefix the ids carry.
        assertEquals("formula.round", factory.getFormulaByOperatorName("round").getId());

        // "Qty" is a known field name and becomes a Field argument; "5" is not and becomes a
        // number, checked through longValue.
        Formula add = factory.getFormulaOperator("formula.add", new String[] {"Qty", "5"}, eval);
        assertEquals("Qty", ((Field) add.getArguments().get(0)).getName());
        assertEquals(5L, ((Number) add.getArguments().get(1)).longValue());
        // Without argument strings the operator comes back with an empty argument list.
        assertTrue(factory.getFormulaOperator("formula.add").getArguments().isEmpty());

        // Parsing the expression string picks the concrete percent class for the percent function
        // name.
        Formula percent = factory.toFormula("percent(Qty)", eval, null);
        assertTrue(percent instanceof PercentFormulaImpl);
        assertEquals("Qty", ((Field) percent.getArguments().get(0)).getName());
    }

    /** Each formula's column over the working data set; date differences go through their DomEL function. */
    @Test
    void evaluationIntoColumns() throws Exception {
        WorkingDataSet wds = FormulaContext.working(FormulaContext.orders());
        // Qty is 10, 30 and 60 with a total of 100, so each percent of total equals the quantity
        // as a double.
        assertEquals(Arrays.asList(10.0, 30.0, 60.0), values(formula("formula.percent", "Qty").evaluate(wds)));
        assertEquals(Arrays.asList(15L, 35L, 65L), values(formula("formula.add", "Qty", "5").evaluate(wds)));
        // Prices 2.50, 1.25 and 4.00 round to 3, 1 and 4, so the half in 2.50 rounds up.
        assertEquals(Arrays.asList(3L, 1L, 4L), values(formula("formula.round", "Price").evaluate(wds)));
        // Ranks are ascending: 1.25 is lowest and ranks 1, 2.50 ranks 2 and 4.00 ranks 3.
        assertEquals(Arrays.asList(2, 1, 3), values(formula("formula.rank", "Price").evaluate(wds)));

        // The date difference is not evaluated directly; the formula becomes a DomEL expression
        // whose text defines a calculated column of the working set.
        Expression days = formula("formula.dateDiffInDays", "shipped", "ordered").toExpression(eval);
        wds.addColumnInfo(new ColumnInfo("days", "java.math.BigDecimal", days.toString()));
        // compareTo instead of equals, so the BigDecimal scale does not matter; shipped minus
        // ordered is 2 days for the first row and 10 for the second.
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) wds.getObject(0, "days")));
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) wds.getObject(1, "days")));
    }

    /** A rank over a text column ranks its values in collation order. */
    @Test
    void rankOverText() throws Exception {
        WorkingDataSet wds = FormulaContext.working(FormulaContext.orders());
        // In text order bolt comes before gear and gear before nut, so the rows bolt, nut, gear
        // rank 1, 3, 2.
        assertEquals(Arrays.asList(1, 3, 2), values(formula("formula.rank", "item").evaluate(wds)));
    }

    /** Rank and date differences are whole-column or DomEL formulas: calculating one row must throw, not give an exception object. */
    @Test
    void rowCalculationOfColumnOnlyFormulasThrows() {
        // The row's contents are arbitrary; only the exception type is checked.
        Object[] row = {1, 2};
        assertThrows(UnsupportedOperationException.class, () -> formula("formula.rank", "Qty").calculate(row));
        assertThrows(UnsupportedOperationException.class, () -> formula("formula.dateDiffInDays", "shipped", "ordered").calculate(row));
    }

    /** Back to DomEL, display text from the messages, JSON. */
    @Test
    void domelDisplayAndJson() throws Exception {
        MessageSource messages = FormulaContext.CTX;
        FormulaAdaptor percent = formula("formula.percent", "Qty");
        Expression expr = percent.toExpression(eval);
        assertEquals("percent(Qty)", expr.toString());
        // Reparsing the expression text and printing it again must give the same text, so the
        // DomEL survives a round trip.
        assertEquals(expr.toString(), eval.parseExpression(expr.toString()).toString());

        // Display text uses the fields' display names, so Qty shows as Quantity inside the percent
        // label from the messages.
        assertEquals("% of Total(Quantity)", percent.getDisplay(messages, Locale.US));
        assertEquals("Unit Price - 2", formula("formula.subtract", "Price", "2").getDisplay(messages, Locale.US));
        // A three-argument add repeats its separator for each extra argument.
        assertEquals("Quantity + Unit Price + 2", formula("formula.add", "Qty", "Price", "2").getDisplay(messages, Locale.US));

        String json = FormulaAdaptor.toJSONString(percent, messages, Locale.US);
        // The JSON is checked only at its start and end: the message label, the display with an
        // @arg1 placeholder, and the mask; the full JSON is the failure message.
        assertTrue(json.startsWith("{\"id\":\"formula.percent\",\"label\":\"Percent of Total\""), json);
        assertTrue(json.endsWith("\"expr\":\"% of Total(@arg1)\",\"mask\":1}"), json);
    }

    /** A two-argument add or multiply expands its repeated sections too. */
    @Test
    void twoArgumentAddAndMultiplyDisplay() {
        assertEquals("Quantity + 5", formula("formula.add", "Qty", "5").getDisplay(FormulaContext.CTX, Locale.US));
        assertEquals("Unit Price * Quantity", formula("formula.multiply", "Price", "Qty").getDisplay(FormulaContext.CTX, Locale.US));
    }

    /** Names parsed by the field-aware evaluator are field variables typed by their field. */
    @Test
    void fieldAwareVariables() throws Exception {
        // After parsing, getVariable returns FieldVariable objects whose Java type and display
        // come from the field map.
        Expression expr = eval.parseExpression("Price * Qty");
        FieldVariable price = (FieldVariable) eval.getVariable("Price");
        assertEquals("java.math.BigDecimal", price.getJavaType());
        assertEquals("Unit Price", price.getField().getDisplay());
        assertTrue(price.isDefined());
        // "nothing" is not in the field map, so the resolver gives null and the variable has no
        // field and is not defined.
        FieldVariable missing = (FieldVariable) eval.getVariable("nothing");
        assertEquals(null, missing.getField());
        assertTrue(!missing.isDefined());
        assertEquals("Price * Qty", expr.toString());
    }

    private FormulaAdaptor formula(String id, String... args) {
        // The cast expects the factory to build FormulaAdaptor instances for these ids; any other
        // kind fails with ClassCastException.
        return (FormulaAdaptor) factory.getFormulaOperator(id, args, eval);
    }

    private static java.util.List<Object> values(DataColumn col) {
        java.util.List<Object> list = new java.util.ArrayList<>();
        // Copies a column by index into a list of boxed values so it can be compared with
        // assertEquals.
        for (int i = 0; i < col.size(); i++) {
            list.add(col.get(i));
        }
        return list;
    }
}
