/*
 * Converts filter rules in both directions. The filter editor's JSON becomes presentation rules,
 * the rules become one filter expression, and that filter runs over the shop data. Then a data
 * set's own filter string is turned back into rules, once for an equality and once for a date
 * range. Field types for the JSON conversion come from the schema through
 * getPresentationObjectJavaTypeById.
 */
package com.brirenex.semantic;

import static com.brirenex.semantic.DomainQueryTest.items;
import static com.brirenex.semantic.DomainQueryTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.impl.MetaItemImpl;
import com.brirenex.commons.semantic.rule.DateValue;
import com.brirenex.commons.semantic.rule.ExpressionToRuleConverter;
import com.brirenex.commons.semantic.rule.JSONToRuleConverter;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.semantic.rule.expression.ExpressionBuilder;
import com.brirenex.commons.semantic.rule.expression.ExpressionBuilderFactory;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** Rules from the filter editor's JSON become a filter that runs, and a data set filter becomes rules. */
class RuleTest {

    /**
     * Holds two rules: city equals one value, and order date lies between two values. value is
     * always an array, even when it holds a single value.
     */
    static final String RULES = "["
            + "{\"fieldId\":\"city\",\"fieldName\":\"City\",\"ruleTypeId\":\"string\",\"comparisonId\":\"equals\","
            + "\"isParameter\":false,\"dataType\":\"String\",\"value\":[\"Oslo\"]},"
            + "{\"fieldId\":\"orderDate\",\"fieldName\":\"Order date\",\"ruleTypeId\":\"date\",\"comparisonId\":\"isBetween\","
            + "\"isParameter\":false,\"dataType\":\"Date\",\"value\":[\"2024-01-01\",\"2024-01-31\"]}]";

    @Test
    void jsonRulesFilterRows() throws Exception {
        SchemaImpl schema = SemanticContext.shopSchema();
        // The three patterns tell the converter how to parse date, timestamp and time values in
        // the JSON.
        JSONToRuleConverter converter = new JSONToRuleConverter(ExecutionContextImpl.getRuntimeExecutionContext(),
                "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "HH:mm:ss", schema::getPresentationObjectJavaTypeById);
        List<PresentationRule> rules = converter.convertJsonToRule(RULES);
        assertEquals(2, rules.size());

        ExpressionBuilder builder = SemanticContext.CTX.getBean(ExpressionBuilderFactory.class).createExpressionBuilder();
        // Each field id in a rule becomes a field expression built against the schema.
        Expression filter = builder.buildRulesExpression(rules, new HashMap(),
                (itemId, b) -> b.buildFieldExpression(itemId, schema));

        AbstractSemanticLayerDataSet ds = schema.resolveDataSet(items("name", "amount"));
        // The filter holds both conditions at once, so only one order row passes.
        ds.setFilterString(schema.translateFilter(filter.toString()));
        assertEquals(Arrays.asList(Arrays.asList("Ann", new BigDecimal("5.00"))), rows(ds.resolveReferencesEntry()));
    }

    @Test
    void dataSetFilterBecomesRule() throws Exception {
        SchemaImpl schema = SemanticContext.shopSchema();
        AbstractSemanticLayerDataSet customers = (AbstractSemanticLayerDataSet) schema.getResourceObjectById("customers");
        // A resource data set's filter names its own columns, here CITY.
        customers.setFilterString("CITY == 'Oslo'");
        MetaItemImpl city = new MetaItemImpl();
        city.setId("CITY");
        city.setLabel("City");
        // The meta map supplies the label that becomes the rule's field name.
        Map<String, MetaEntity> meta = Collections.singletonMap("CITY", city);

        ExpressionToRuleConverter converter = new ExpressionToRuleConverter(TimeZone.getDefault(), "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "HH:mm:ss");
        List<PresentationRule> rules = converter.convert(customers, meta);
        assertEquals(1, rules.size());
        assertEquals("CITY", rules.get(0).getFieldId());
        assertEquals("City", rules.get(0).getFieldName());
        assertEquals("equals", rules.get(0).getComparison());
        assertEquals(Arrays.asList("Oslo"), rules.get(0).getValues());

        // a date range becomes an isBetween rule holding the two dates (it used to fail casting the literal)
        AbstractSemanticLayerDataSet orders = (AbstractSemanticLayerDataSet) schema.getResourceObjectById("orders");
        // A range between two date literals.
        orders.setFilterString("ORDER_DATE in (d'2024-01-01' : d'2024-01-31')");
        MetaItemImpl date = new MetaItemImpl();
        date.setId("ORDER_DATE");
        rules = converter.convert(orders, Collections.singletonMap("ORDER_DATE", (MetaEntity) date));
        assertEquals("isBetween", rules.get(0).getComparison());
        // The upper end of the range is held as the other date of the second value, and it is
        // compared as a SQL date by its milliseconds.
        assertEquals(java.sql.Date.valueOf("2024-01-31"),
                new java.sql.Date(((DateValue) rules.get(0).getValues().get(1)).getOtherDate().getTime()));
    }
}
