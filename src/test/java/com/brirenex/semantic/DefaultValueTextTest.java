/*
 * Checks that the expression builders give, for each kind of value, a script text that the Groovy
 * runner evaluates back to an equal value. The values cover quoted strings, numbers, timestamps,
 * times, lists, plain and SQL dates, and null.
 */
package com.brirenex.semantic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brirenex.commons.groovy.ScriptRunner;
import com.brirenex.commons.semantic.ExpressionBuilderFactory;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The default-value text of an input control, evaluated as a script, gives the value back. */
class DefaultValueTextTest {

    @Test
    void textRecreatesValue() throws Exception {
        ExpressionBuilderFactory factory = SemanticContext.CTX.getBean(ExpressionBuilderFactory.class);
        ScriptRunner groovy = SemanticContext.CTX.getBean("groovyRunnerFactory", ScriptRunner.class);
        // The embedded quotes test escaping in the generated text. The BigDecimal of scale two
        // tests that the scale survives, since BigDecimal equality compares scale. The list mixes
        // a string and an integer.
        List<Object> values = Arrays.asList("Say \"hi\"", 42, new BigDecimal("7.50"),
                Timestamp.valueOf("2024-02-01 13:05:00"), Time.valueOf("08:30:00"),
                Arrays.asList("Oslo", 3));
        for (Object value : values) {
            String text = factory.getExpressionBuilder(value).getExpression(value);
            // The generated text is the failure message, so a mismatch shows what was produced.
            assertEquals(value, groovy.evaluate(text), text);
        }
        // A null value has its own builder, which writes the literal null.
        assertEquals("null", factory.getExpressionBuilder(null).getExpression(null));
    }

    /** The texts of a java.util.Date and a java.sql.Date call the server's DateTimeUtil.parseDate / parseSQLDate. */
    @Test
    void dateTextsRecreateDates() throws Exception {
        ExpressionBuilderFactory factory = SemanticContext.CTX.getBean(ExpressionBuilderFactory.class);
        ScriptRunner groovy = SemanticContext.CTX.getBean("groovyRunnerFactory", ScriptRunner.class);
        // One value is a plain java.util.Date built from a SQL date's milliseconds and the other
        // is a java.sql.Date, so both builders are used. Class and milliseconds are compared
        // separately instead of relying on equals across the two classes.
        for (java.util.Date value : Arrays.asList(new java.util.Date(Date.valueOf("2024-02-01").getTime()), Date.valueOf("2024-03-09"))) {
            Object parsed = groovy.evaluate(factory.getExpressionBuilder(value).getExpression(value));
            assertEquals(value.getClass(), parsed.getClass());
            assertEquals(value.getTime(), ((java.util.Date) parsed).getTime());
        }
    }
}
