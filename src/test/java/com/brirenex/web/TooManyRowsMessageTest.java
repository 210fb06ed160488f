/*
 * Checks that the too-many-rows processor bean turns a query exception into a message-only error
 * carrying the configured row limit. It also checks that the message key resolves to readable
 * text.
 */
package com.brirenex.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.ji.semantic.action.TooManyRowsUIExceptionProcessor;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** A too-many-rows failure becomes a message-only UI error naming the configured row limit. */
class TooManyRowsMessageTest {

    @Test
    void tooManyRowsBecomesLimitMessage() {
        TooManyRowsUIExceptionProcessor processor = WebContext.CTX.getBean(TooManyRowsUIExceptionProcessor.class);
        // The limit is read from the slConfig bean, so the test follows whatever limit is
        // configured.
        int limit = WebContext.CTX.getBean("slConfig", ConfigurationObject.class).getMaxResultSetRows();

        // The exception is built with one row over the limit, but the message argument is the
        // limit itself.
        JSShowOnlyErrorMessage message = processor.getUIException(new QueryExecutionTooManyRowsException(limit + 1));

        assertEquals(TooManyRowsUIExceptionProcessor.EXCEPTION_KEY, message.getMessage());
        assertArrayEquals(new Object[] {limit}, message.getArgs());
        // Commas are removed because the message format may group the digits of a large limit,
        // writing 10000 as 10,000.
        assertEquals("The query returned more than " + limit + " rows",
                WebContext.CTX.getMessage(message.getMessage(), message.getArgs(), Locale.ROOT).replace(",", ""));
    }
}
