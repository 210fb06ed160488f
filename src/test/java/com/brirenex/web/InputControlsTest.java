/*
 * Uses the input-control builder bean to turn one parameter rule of a topic into a report
 * parameter and an input control, checked for a text item and a date item. The builder returns an
 * array of maps: the first holds JRParameter objects by name, the second holds controls under the
 * same names, and the third maps each rule to the names made for it. For the text item the test
 * also runs the control's domain query, both directly and through the builder's runQuery, to show
 * the value list it produces.
 */
package com.brirenex.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.ji.semantic.service.InputControlBuilder;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.DataType;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRParameter;

import org.apache.commons.collections.OrderedMap;
import org.junit.jupiter.api.Test;

/** A parameter rule of a topic becomes a report parameter with an input control whose value list comes from the domain. */
class InputControlsTest {

    @Test
    void parameterRuleGetsQueryBackedControl() throws Exception {
        InputControlBuilder builder = WebContext.CTX.getBean(InputControlBuilder.class);
        // The schema comes from the data-source service the engine creates for the test domain, so
        // the builder sees the same items and groups that its queries run against.
        SemanticLayerDataSourceService service = (SemanticLayerDataSourceService)
                WebContext.CTX.getBean("engineService", EngineService.class).createDataSourceService(WebContext.domain());
        SchemaImpl schema = (SchemaImpl) service.getSchema();
        // The schema's item groups are passed as the query tree in which the builder finds the
        // rule's item.
        List queryTree = schema.getPresentationObjectsHolder().getItemGroups();

        PresentationRule rule = new PresentationRule();
        rule.setFieldId("city");
        rule.setFieldName("City");
        rule.setDataType("java.lang.String");
        rule.setRuleType("string");
        rule.setComparison("equals");
        rule.setValues(new ArrayList<Object>(Arrays.asList("Oslo")));
        rule.setParameter(true);
        // The topic's chosen fields use full names, and customer.city is the one behind the rule's
        // item city.
        List<BaseField> fields = Arrays.asList(new BaseField("customer.name", "java.lang.String"), new BaseField("customer.city", "java.lang.String"));

        Map[] built = builder.createParametersWithControls(ExecutionContextImpl.getRuntimeExecutionContext(), schema, queryTree,
                Arrays.asList(rule), fields, WebContext.DOMAIN_URI);

        // The parameter name is the rule's field id plus _1, so city becomes city_1.
        JRParameter parameter = (JRParameter) built[0].get("city_1");
        assertEquals("java.lang.String", parameter.getValueClassName());
        InputControl control = (InputControl) built[1].get("city_1");
        // A string rule with equals gets a single-select control backed by a query, whose value
        // column is the item's full field name.
        assertEquals(InputControl.TYPE_SINGLE_SELECT_QUERY, control.getInputControlType());
        assertEquals("City", control.getLabel());
        assertEquals(DataType.TYPE_TEXT, control.getDataType().getDataTypeType());
        assertEquals("customer.city", control.getQueryValueColumn());
        // The query is a local resource in the domain language, run against the test domain
        // itself.
        Query query = (Query) control.getQuery().getLocalResource();
        assertEquals("domain", query.getLanguage());
        assertEquals(WebContext.DOMAIN_URI, query.getDataSource().getReferenceURI());
        // The third map is keyed by the rule object itself and gives the parameter names made for
        // it.
        assertArrayEquals(new String[] {"city_1"}, (String[]) built[2].get(rule));

        // the control's query, grouped and sorted on its item, gives each city once and in order
        assertEquals(Arrays.asList(Arrays.asList("Oslo"), Arrays.asList("Rome")), DomainQueryExecuterTest.run(query.getSql(), "customer.city"));
        // run through the domain's data source, keyed by the control's value column
        OrderedMap values = builder.runQuery(null, control.getQueryValueColumn(), WebContext.DOMAIN_URI, query.getSql(), query.getLanguage(), new HashMap<String, Object>());
        assertEquals(Arrays.asList("Oslo", "Rome"), new ArrayList<Object>(values.keySet()));
    }

    @Test
    void ruleOnDateItemGetsDateControl() throws Exception {
        InputControlBuilder builder = WebContext.CTX.getBean(InputControlBuilder.class);
        SchemaImpl schema = (SchemaImpl) ((SemanticLayerDataSourceService)
                WebContext.CTX.getBean("engineService", EngineService.class).createDataSourceService(WebContext.domain())).getSchema();
        PresentationRule rule = new PresentationRule();
        rule.setFieldId("orderDate");
        rule.setFieldName("Order date");
        rule.setDataType("java.sql.Date");
        rule.setRuleType("date");
        rule.setComparison("isAfter");
        // A date rule with isAfter and a java.sql.Date value, on the sales item orderDate.
        rule.setValues(new ArrayList<Object>(Arrays.asList(java.sql.Date.valueOf("2024-02-01"))));
        rule.setParameter(true);

        Map[] built = builder.createParametersWithControls(ExecutionContextImpl.getRuntimeExecutionContext(), schema,
                schema.getPresentationObjectsHolder().getItemGroups(), Arrays.asList(rule),
                Arrays.asList(new BaseField("sales.orderDate", "java.sql.Date")), WebContext.DOMAIN_URI);

        // The naming is the same as for text, orderDate becomes orderDate_1, and the parameter
        // keeps the rule's java.sql.Date class.
        assertEquals("java.sql.Date", ((JRParameter) built[0].get("orderDate_1")).getValueClassName());
        InputControl control = (InputControl) built[1].get("orderDate_1");
        // Unlike the text rule, the date rule gets a single-value control of date type, not a
        // query-backed list.
        assertEquals(InputControl.TYPE_SINGLE_VALUE, control.getInputControlType());
        assertEquals(DataType.TYPE_DATE, control.getDataType().getDataTypeType());
    }
}
