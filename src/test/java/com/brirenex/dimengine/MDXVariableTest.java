/*
 * Checks MDXVariable naming and typing with the evaluator bean from DimContext. A dimension
 * variable hands out member properties whose printed form brackets owner and name, and a variable
 * built from a column takes its object type from the column's Java class.
 */
package com.brirenex.dimengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.formula.Field;

/** MDX variables: bracketed names, properties found with or without their owner, types from fields. */
class MDXVariableTest {

    @Test
    void mdxVariables() {
        ExpressionEvaluator eval = DimContext.CTX.getBean("expressionEvaluator", ExpressionEvaluator.class);
        MDXVariable store = new MDXVariable("Store", Field.Kind.DIMENSION);
        store.setEvaluator(eval);
        MDXVariable city = store.getProperty("City");
        assertEquals("[Store].[City]", city.toString());
        assertEquals(Field.Kind.MEMBER, city.getKind());
        // assertSame, not assertEquals: the owner-qualified name "City[Store]" gives back the very
        // property object made above.
        assertSame(city, store.getProperty("City[Store]"));
        // Brackets around a property name are dropped, so "[NULL]" yields the name NULL.
        assertEquals("NULL", store.getProperty("[NULL]").getName());
        assertEquals(ObjectType.STRING, city.getObjectType());

        MDXVariable amount = new MDXVariable(new ColumnInfo("amount", "java.lang.Integer"));
        amount.setEvaluator(eval);
        assertEquals("[amount]", amount.toString());
        assertEquals(ObjectType.INTEGER, amount.getObjectType());
    }
}
