/*
 * Checks that the Spring root context in brirenex-context.xml starts from the classpath, and runs
 * the main methods of nine column classes, expecting none of them to throw.
 */
package com.brirenex;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.brirenex.commons.datarator.BitColumn;
import com.brirenex.commons.datarator.ByteColumn;
import com.brirenex.commons.datarator.DoubleColumn;
import com.brirenex.commons.datarator.FloatColumn;
import com.brirenex.commons.datarator.IntegerColumn;
import com.brirenex.commons.datarator.LongColumn;
import com.brirenex.commons.datarator.ShortColumn;
import com.brirenex.commons.datarator.StringColumn;
import com.brirenex.commons.datarator.VarSizeIntegerColumn;

class RootContextTest {

    @Test
    void rootContextStarts() {
        // The constructor loads and refreshes the context, so a bad bean definition fails the test
        // here, before the assertion runs; try-with-resources closes the context afterwards.
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("brirenex-context.xml")) {
            assertTrue(ctx.isActive());
        }
    }

    /** The column classes' own main() self-checks throw when a value read back differs. */
    @Test
    void columnSelfChecksPass() {
        // One empty array serves every call; the lambdas can capture it because it is effectively
        // final.
        String[] none = new String[0];
        // The calls run in order, and the first one that throws ends the test, so the classes
        // after it go unchecked in that run.
        assertDoesNotThrow(() -> IntegerColumn.main(none));
        assertDoesNotThrow(() -> LongColumn.main(none));
        assertDoesNotThrow(() -> DoubleColumn.main(none));
        assertDoesNotThrow(() -> ByteColumn.main(none));
        assertDoesNotThrow(() -> BitColumn.main(none));
        assertDoesNotThrow(() -> StringColumn.main(none));
        assertDoesNotThrow(() -> VarSizeIntegerColumn.main(none));
        assertDoesNotThrow(() -> FloatColumn.main(none));
        assertDoesNotThrow(() -> ShortColumn.main(none));
    }
}
