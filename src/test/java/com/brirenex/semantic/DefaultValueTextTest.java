package com.brirenex.semantic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brirenex.commons.groovy.ScriptRunner;
import com.brirenex.commons.semantic.ExpressionBuilderFactory;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** S8: the default-value text of an input control, evaluated as a script, gives the value back. */
class DefaultValueTextTest {

    @Test
    void textRecreatesValue() throws Exception {
        ExpressionBuilderFactory factory = SemanticContext.CTX.getBean(ExpressionBuilderFactory.class);
        ScriptRunner groovy = SemanticContext.CTX.getBean("groovyRunnerFactory", ScriptRunner.class);
        List<Object> values = Arrays.asList("Say \"hi\"", 42, new BigDecimal("7.50"),
                Timestamp.valueOf("2024-02-01 13:05:00"), Time.valueOf("08:30:00"),
                Arrays.asList("Oslo", 3));
        for (Object value : values) {
            String text = factory.getExpressionBuilder(value).getExpression(value);
            assertEquals(value, groovy.evaluate(text), text);
        }
        assertEquals("null", factory.getExpressionBuilder(null).getExpression(null));
    }
}
