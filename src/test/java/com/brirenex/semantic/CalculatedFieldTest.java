/*
 * Builds a small metadata tree by hand: one table level holding plain columns and calculated
 * fields. It then checks four things about a calculated field: the fields its expression uses, the
 * type of its parsed expression, which other calculated fields depend on it, and when the
 * dependency links form a cycle. The helpers append each item to the table's item list and set its
 * parent, so the table needs its list before they are called. Both tests take the expression
 * evaluator bean from the shared context.
 */
package com.brirenex.semantic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.semantic.metaapi.CalculatedField;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.impl.CalculatedFieldImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Calculated fields over metadata: used fields, parsed expression and its type, cycles. */
class CalculatedFieldTest {

    /**
     * Gives the column the table id, a dot and its own id, so orders and AMOUNT give
     * orders.AMOUNT, the name that expressions use for it.
     */
    static MetaItemImpl column(MetaLevelImpl table, String id, String javaType) {
        MetaItemImpl item = new MetaItemImpl();
        item.setId(table.getId() + "." + id);
        item.addProperty("itemId", id);
        item.addProperty("JavaType", javaType);
        item.setParentLevel(table);
        table.getItems().add(item);
        return item;
    }

    /**
     * Uses the same id scheme as column. Every calculated field made here is typed as BigDecimal,
     * whatever its expression yields.
     */
    static CalculatedFieldImpl calc(MetaLevelImpl table, String id, String expression) {
        CalculatedFieldImpl cf = new CalculatedFieldImpl();
        cf.setId(table.getId() + "." + id);
        cf.addProperty("itemId", id);
        cf.addProperty("JavaType", "java.math.BigDecimal");
        cf.setExpression(expression);
        cf.setParentLevel(table);
        table.getItems().add(cf);
        return cf;
    }

    @Test
    void calculatedFieldsOverMetadata() throws Exception {
        MetaLevelImpl orders = new MetaLevelImpl();
        orders.setId("orders");
        orders.addProperty("itemId", "orders");
        // The helpers add to this list, so it has to exist before the first call to column.
        orders.setItems(new ArrayList<MetaItem>());
        MetaItemImpl amount = column(orders, "AMOUNT", "java.math.BigDecimal");
        column(orders, "CITY", "java.lang.String");
        CalculatedFieldImpl doubled = calc(orders, "doubled", "orders.AMOUNT * 2");
        CalculatedFieldImpl plusOne = calc(orders, "plusOne", "orders.doubled + 1");
        MetaDataImpl md = new MetaDataImpl();
        md.addToRootAndEntityMap(orders);

        ExpressionEvaluator evaluator = SemanticContext.CTX.getBean("expressionEvaluator", ExpressionEvaluator.class);
        // The evaluator is set before parsing. Parsing resolves orders.AMOUNT against md and
        // records AMOUNT as the single used field.
        doubled.initEvaluator(evaluator, md);
        doubled.parseExpression(md);
        assertEquals(List.of(amount), doubled.getUsedFields());
        assertEquals("java.math.BigDecimal", doubled.getExpression().getJavaType());
        // plusOne refers to doubled, so it is the only field involved when doubled changes. There
        // is no loop yet, so the cycle check returns nothing.
        assertEquals(List.of(plusOne), new ArrayList<CalculatedField>(doubled.getInvolvedFields(md)));
        assertTrue(CalculatedFieldImpl.checkForCyclingLinks(plusOne).isEmpty());

        // Now doubled uses plusOne and plusOne uses doubled. findUsedFields re-reads the links of
        // plusOne, and the check returns two entries for this two-field loop.
        doubled.setExpression("orders.plusOne * 2");
        plusOne.initEvaluator(evaluator, md);
        plusOne.findUsedFields();
        assertEquals(2, CalculatedFieldImpl.checkForCyclingLinks(plusOne).size());
    }

    @Test
    void sharedFieldIsNoCycle() throws Exception {
        MetaLevelImpl orders = new MetaLevelImpl();
        orders.setId("orders");
        orders.addProperty("itemId", "orders");
        orders.setItems(new ArrayList<MetaItem>());
        column(orders, "AMOUNT", "java.math.BigDecimal");
        CalculatedFieldImpl doubled = calc(orders, "doubled", "orders.AMOUNT * 2");
        // plusOne and minusOne both use doubled, and total uses both of them, so doubled is
        // reached twice from total. This diamond must not be reported as a cycle.
        calc(orders, "plusOne", "orders.doubled + 1");
        calc(orders, "minusOne", "orders.doubled - 1");
        CalculatedFieldImpl total = calc(orders, "total", "orders.plusOne + orders.minusOne");
        MetaDataImpl md = new MetaDataImpl();
        md.addToRootAndEntityMap(orders);

        total.initEvaluator(SemanticContext.CTX.getBean("expressionEvaluator", ExpressionEvaluator.class), md);
        total.findUsedFields();
        assertTrue(CalculatedFieldImpl.checkForCyclingLinks(total).isEmpty());

        // doubled now uses total, which reaches doubled again through plusOne and minusOne. The
        // test expects four involved fields for this loop.
        doubled.setExpression("orders.total * 2");
        assertEquals(4, doubled.getInvolvedFields(md).size());
    }
}
