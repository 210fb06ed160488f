/*
 * Builds ad hoc fields, dimensions, levels and measures by hand and checks their kinds, display
 * names, source lists and round trip through a JR field, then wraps fields in the client DTO. The
 * DTO gets its host metadata from a dynamic proxy built by metadata(), which answers just two
 * calls and throws on any other. The expression evaluator comes from the shared Spring context in
 * FormulaContext, so that context is loaded before the DTO test runs.
 */
package com.brirenex.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMeasure;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.adhoc.dto.ClientAdhocField;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.BaseQueryLevel;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Ad hoc fields, dimensions, levels and measures, and the client DTO of a field. */
class AdhocModelTest {

    /**
     * Checks that a dimension made from a field has a level of its own kind, and that a level with
     * no display of its own shows its field's display, "Region" here.
     */
    @Test
    void fieldsDimensionsLevelsMeasures() throws Exception {
        AdhocField region = new AdhocField("region", "java.lang.String");
        region.setDisplay("Region");
        AdhocDimension dimension = AdhocDimension.newNonMeasureDimension(region);
        AdhocLevel level = new AdhocLevel(dimension, region, 1);
        // The level is added with the flag set to true; the check below expects its field name
        // among the default visible levels.
        dimension.addLevel(level, true);
        assertEquals(Field.Kind.DIMENSION, dimension.getKind());
        assertEquals(Field.Kind.LEVEL, level.getKind());
        assertEquals("Region", level.getDisplay());
        assertTrue(dimension.getDefaultVisibleLevels().contains("region"));
        assertEquals(level, dimension.getLevel("region"));
        assertTrue(AdhocDimension.newMeasureDimension().isMeasureDimension());
        assertEquals(Field.Kind.MEASURE, new AdhocMeasure("amount", "java.lang.Integer").getKind());

        // Setting the level's own display overrides the "Region" it took from its field.
        level.setDisplay("Sales region");
        assertEquals("Sales region", level.getDisplay());

        AdhocField total = new AdhocField("total", "java.math.BigDecimal");
        total.setExpression("Price * Qty");
        // checkSources is called before getSources is read; the test expects one source per name
        // in the expression, two here for Price and Qty.
        total.checkSources();
        assertEquals(2, total.getSources().size());
        assertTrue(total.getSources().contains(SourceDescriptor.of("Price")));

        // Round trip: the JR field from toJRField is turned back into an ad hoc field, with null
        // as the second argument, and must keep both the expression and the type.
        AdhocField back = new AdhocField(total.toJRField(), null);
        assertEquals("Price * Qty", back.getExpression());
        assertEquals("java.math.BigDecimal", back.getType());
    }

    /** The DTO takes the field's label, its expression with names made aliases, and whether the view uses it (here as a level). */
    @Test
    void clientFieldDto() throws Exception {
        AdhocField amount = new AdhocField("amount", "java.lang.Integer");
        amount.setDisplay("Amount");
        AdhocField twice = new AdhocField("twice", "java.lang.Integer");
        twice.setExpression("amount * 2");
        twice.checkSources();
        // The level wraps amount; passed to metadata as a dependent reference, it is what the DTO
        // is expected to see as using the amount field.
        BaseQueryLevel amountLevel = new BaseQueryLevel(amount);
        amountLevel.checkSources();
        ExpressionEvaluator eval = FormulaContext.bean("expressionEvaluator", ExpressionEvaluator.class);

        ClientAdhocField client = new ClientAdhocField(amount, metadata(amountLevel), null, eval);
        assertEquals("amount", client.getId());
        assertEquals("Amount", client.getLabel());
        assertTrue(client.isUsed());
        // A plain Jackson mapper is used, so used and label must come out as ordinary JSON
        // properties; the JSON text is the failure message.
        String json = new ObjectMapper().writeValueAsString(client);
        assertTrue(json.contains("\"used\":true") && json.contains("\"label\":\"Amount\""), json);

        // No dependent references this time, so twice is not used; its expression goes through
        // namesToAliases, turning "amount * 2" into "AMOUNT * 2".
        ClientAdhocField unused = new ClientAdhocField(twice, metadata(), null, eval);
        assertFalse(unused.isUsed());
        assertEquals("AMOUNT * 2", unused.getExpression());
    }

    /** The host's metadata: names become aliases in upper case; the dependent references are the given ones. */
    private static AdhocMetadata metadata(ReferenceDescriptor... dependents) {
        // The varargs are copied into an insertion-ordered set; with no arguments the set is
        // empty, which the second DTO case reads as unused.
        Set<ReferenceDescriptor> refs = new java.util.LinkedHashSet<>(java.util.Arrays.asList(dependents));
        // A JDK dynamic proxy implements AdhocMetadata without a host; the handler switches on the
        // method name only, so overloads of one name share one answer.
        return (AdhocMetadata) Proxy.newProxyInstance(AdhocMetadata.class.getClassLoader(), new Class<?>[] {AdhocMetadata.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "namesToAliases":
                            // Replaces every occurrence of amount in the string, even inside
                            // longer names, so this one name turns into upper case.
                            return ((String) args[0]).replace("amount", "AMOUNT");
                        case "getDependentReferences":
                            return refs;
                        default:
                            // Any other method throws, so the test fails if the DTO constructor
                            // asks the metadata for anything else.
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
