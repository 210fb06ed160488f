/*
 * Runs the example with its output captured as UTF-8 in a byte buffer and checks the tab-separated
 * header and the sorted data lines.
 */
package com.brirenex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brirenex.example.DomainQueryExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The example prints the Oslo customers' orders. */
class DomainQueryExampleTest {

    @Test
    void examplePrintsRows() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DomainQueryExample.run(new PrintStream(bytes, true, "UTF-8"));
        // \R splits on any line-break sequence, so the result does not depend on the platform's
        // line separator.
        List<String> lines = Arrays.asList(bytes.toString(StandardCharsets.UTF_8.name()).split("\\R"));
        assertEquals("name\tamount", lines.get(0));
        List<String> rows = lines.subList(1, lines.size());
        // Sorted in natural order because the example's row order is not fixed.
        rows.sort(null);
        assertEquals(Arrays.asList("Ann\t5.00", "Ann\t7.50", "Cid\t1.00"), rows);
    }
}
