/*
 * Walks the topic wizard's web-flow action through its steps with mock request contexts: starting
 * on the test domain, picking a domain, listing an item's values, setting rules and topic info,
 * and saving either a temporary preview or a named topic. Most tests start from
 * WebContext.topicWizardRequest and call initAction, processParameters and a save step in that
 * order, each step using what the earlier one put in flow scope or the session map. Tests that
 * save as a signed-in user set the security context first and clear it in finally, and each test
 * removes the topics it saves from the shared repository.
 */
package com.brirenex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.LegacyMetadataService;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.ji.semantic.action.QueryBuilderAction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.test.MockRequestContext;

/** The topic wizard starts, picks a domain (its schema tree for the page), offers an item's values for filters and saves a preview. */
class TopicWizardTest {

    /**
     * Fetched once by bean name and shared by the tests, each of which passes its own request
     * context.
     */
    static final QueryBuilderAction ACTION = WebContext.CTX.getBean("queryBuilderAction", QueryBuilderAction.class);

    @Test
    void wizardStartsOnDomainWithPageLimits() throws Exception {
        MockRequestContext context = WebContext.topicWizardRequest();
        // On a fresh wizard request, initAction sets create mode and stores the domain URI in the
        // session map.
        assertEquals("success", ACTION.initAction(context).getId());
        assertEquals(QueryBuilderAction.CREATE_MODE, context.getFlowScope().get(QueryBuilderAction.MODE));
        assertEquals(WebContext.DOMAIN_URI, context.getExternalContext().getSessionMap().get(QueryBuilderAction.SL_URI));
        // The page's length limits go into flow scope as strings: 100 for the topic name and 250
        // for the description.
        assertEquals("100", context.getFlowScope().get("maxTopicName"));
        assertEquals("250", context.getFlowScope().get("maxTopicDescription"));
    }

    @Test
    void previewIsSavedAsTempTopicOfSignedInUser() throws Exception {
        // The user has no organisation; clearing in finally keeps this sign-in from reaching other
        // tests on the same thread.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(new MetadataUserDetails("ann", null), null));
        try {
            MockRequestContext context = WebContext.topicWizardRequest();
            ACTION.initAction(context);
            // Each test that calls processParameters sets stagingEnabled to false in flow scope
            // first.
            context.getFlowScope().put("stagingEnabled", false);
            ACTION.processParameters(context);
            ACTION.initStep3Parameters(context);
            assertEquals("/organizations", context.getFlowScope().get("organizationsFolderUri"));
            assertEquals("/public", context.getFlowScope().get("publicFolderUri"));

            // tempSave stores the preview in the repository under a /temp/sl_topic_ name and keeps
            // that URI in the session map.
            ACTION.tempSave(context);
            String uri = (String) context.getExternalContext().getSessionMap().get(QueryBuilderAction.SL_REPORT_URI);
            assertTrue(uri.startsWith("/temp/sl_topic_"), uri);
            // a second preview replaces the same temp topic
            ACTION.tempSave(context);
            // The second call leaves the same URI in the session, and the stored unit still points
            // at the test domain as its data source.
            assertEquals(uri, context.getExternalContext().getSessionMap().get(QueryBuilderAction.SL_REPORT_URI));
            DataDefinerUnit topic = (DataDefinerUnit) WebContext.repository().getResource(null, uri);
            assertEquals(WebContext.DOMAIN_URI, topic.getDataSource().getReferenceURI());
            WebContext.repository().deleteResource(null, uri);
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    @Test
    void selectAllSavesTopicWithDomainItems() throws Exception {
        MockRequestContext context = WebContext.topicWizardRequest();
        ((MockHttpServletRequest) context.getExternalContext().getNativeRequest()).removeParameter(QueryBuilderAction.SELECTED_MODEL);
        context.getRequestScope().put("selectAll", Boolean.TRUE);
        assertEquals("selectAll", ACTION.initAction(context).getId());
        ACTION.selectAll(context);
        context.getFlowScope().put("stagingEnabled", false);
        ACTION.processParameters(context);
        ACTION.tempSave(context);
        String uri = (String) context.getExternalContext().getSessionMap().get(QueryBuilderAction.SL_REPORT_URI);
        DataDefinerUnit topic = (DataDefinerUnit) WebContext.repository().getResource(null, uri);
        // Deleting before the check means a failing assertion does not leave the temp topic
        // behind.
        WebContext.repository().deleteResource(null, uri);
        // The saved topic uses all five items of the two groups; Set equality here checks
        // membership, not order.
        assertEquals(new LinkedHashSet<String>(Arrays.asList("customer.name", "customer.city", "sales.amount", "sales.orderDate", "sales.product")),
                WebContext.CTX.getBean("legacyMetadataService", LegacyMetadataService.class).getFieldNamesUsed(topic));
    }

    @Test
    void savedTopicOpensInEditModeAndSavesInPlace() throws Exception {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(new MetadataUserDetails("ann", null), null));
        try {
            MockRequestContext context = WebContext.topicWizardRequest();
            MockHttpServletRequest request = (MockHttpServletRequest) context.getExternalContext().getNativeRequest();
            request.removeParameter(QueryBuilderAction.SELECTED_MODEL);
            context.getRequestScope().put("selectAll", Boolean.TRUE);
            ACTION.initAction(context);
            ACTION.selectAll(context);
            context.getFlowScope().put("stagingEnabled", false);
            ACTION.processParameters(context);
            // The first named save sets 4 as the lowest amount and first as the description, and
            // its URI is read from the same session key the temp save uses.
            saveTopic(context, "4", "first");
            String uri = (String) context.getExternalContext().getSessionMap().get(QueryBuilderAction.SL_REPORT_URI);

            // a new flow in the same session opens the saved topic
            MockHttpServletRequest editRequest = new MockHttpServletRequest();
            // Only the session is shared; flow and request scopes start empty, so edit mode must
            // come from the unit URI parameter.
            editRequest.setSession(request.getSession());
            editRequest.setParameter(QueryBuilderAction.UNIT_URI, uri);
            MockRequestContext edit = new MockRequestContext();
            edit.setExternalContext(new ServletExternalContext(new MockServletContext(), editRequest, new MockHttpServletResponse()));
            assertEquals("success", ACTION.initAction(edit).getId());
            assertEquals(QueryBuilderAction.EDIT_MODE, edit.getFlowScope().get(QueryBuilderAction.MODE));
            List<String> rules = new ArrayList<String>();
            // Each rule read back from the session is turned into a line of field id, comparison,
            // values and parameter flag.
            for (Object r : (List<?>) edit.getExternalContext().getSessionMap().get(QueryBuilderAction.SL_RULES_PROVIDER)) {
                PresentationRule rule = (PresentationRule) r;
                rules.add(rule.getFieldId() + " " + rule.getComparison() + " " + rule.getValues() + " " + rule.isParameter());
            }
            // Both rules come back in the order sent: amount above 4 and not a parameter, product
            // equal to Tea as a parameter.
            assertEquals(Arrays.asList("amount isGreaterThan [4] false", "product equals [Tea] true"), rules);

            // Saving again in edit mode with 3 as the lowest amount returns success and leaves no
            // error message in flash scope.
            assertEquals("success", saveTopic(edit, "3", "second").getId());
            assertEquals(null, edit.getFlashScope().get("errorMessage"));
            // The same URI now holds the new description, so the edit saved over the topic at that
            // URI.
            assertEquals("second", WebContext.repository().getResource(null, uri).getDescription());
            String query = WebContext.CTX.getBean("engineService", EngineService.class).getMainJasperReport(null, uri).getQuery().getText();
            // The report query runs with product_1, the product rule's id plus _1, set to Tea;
            // both rows returned, 5.00 and 3.25, are above the new lowest amount 3.
            assertEquals(Arrays.asList(Arrays.asList("Ann", new BigDecimal("5.00")), Arrays.asList("Bob", new BigDecimal("3.25"))),
                    DomainQueryExecuterTest.run(query, Collections.singletonMap("product_1", "Tea"), "customer.name", "sales.amount"));
            WebContext.repository().deleteResource(null, uri);
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    /** The filters page sends the rules (amount greater than the given value, product a parameter), the topic page label and description; then save. */
    private static Event saveTopic(MockRequestContext context, String minAmount, String description) throws Exception {
        MockHttpServletRequest request = (MockHttpServletRequest) context.getExternalContext().getNativeRequest();
        // The given value is spliced in as a string element, so 4 gives "value":["4"]; updateRules
        // reads the rules from the request before the topic info is set.
        request.setParameter(QueryBuilderAction.SL_RULES, "[{\"fieldId\":\"amount\",\"fieldName\":\"Amount\",\"ruleTypeId\":\"number\",\"comparisonId\":\"isGreaterThan\","
                + "\"isParameter\":false,\"dataType\":\"BigDecimal\",\"value\":[\"" + minAmount + "\"]},{\"fieldId\":\"product\",\"fieldName\":\"Product\","
                + "\"ruleTypeId\":\"string\",\"comparisonId\":\"equals\",\"isParameter\":true,\"dataType\":\"String\",\"value\":[\"Tea\"]}]");
        ACTION.updateRules(context);
        request.setParameter(QueryBuilderAction.SL_TOPIC_LABEL, "Big orders");
        // The label and folder are the same on every call, so only the description differs between
        // the two saves.
        request.setParameter(QueryBuilderAction.SL_TOPIC_LOCATION, "/public/topics");
        request.setParameter(QueryBuilderAction.SL_TOPIC_DESCRIPTION, description);
        ACTION.updateTopicInfo(context);
        // save runs last, on what both update steps stored, and its event is returned for the
        // caller to check.
        return ACTION.save(context);
    }

    @Test
    void pickedDomainGivesTreeAndValueLists() throws Exception {
        // pickSemanticLayer needs only the domain URI as a request parameter on a fresh context.
        QueryBuilderAction action = WebContext.CTX.getBean("queryBuilderAction", QueryBuilderAction.class);
        MockRequestContext context = new MockRequestContext();
        context.putRequestParameter(QueryBuilderAction.SL_URI, WebContext.DOMAIN_URI);

        Event event = action.pickSemanticLayer(context);

        assertEquals("success", event.getId());
        // Picking stores the parsed schema and the URI in the session map and answers with the
        // tree as a JSON array whose first element is the root.
        Schema schema = (Schema) context.getExternalContext().getSessionMap().get(QueryBuilderAction.SL_SCHEMA_OBJECT);
        assertEquals(WebContext.DOMAIN_URI, context.getExternalContext().getSessionMap().get(QueryBuilderAction.SL_URI));
        JSONObject root = new JSONArray(context.getRequestScope().get(QueryBuilderAction.AJAX_RESPONSE_MODEL).toString()).getJSONObject(0);
        List<String> groups = new ArrayList<String>();
        for (int i = 0; i < root.getJSONArray("children").length(); i++) {
            groups.add(root.getJSONArray("children").getJSONObject(i).getString("id"));
        }
        // The root's children are the domain's groups in schema order.
        assertEquals(Arrays.asList("customer", "sales"), groups);
        // the domain's label bundle names the customer group
        assertEquals("Client", root.getJSONArray("children").getJSONObject(0).getString("label"));

        // values of an item, for a filter, from the schema picked above, once fields are chosen
        MockRequestContext values = new MockRequestContext();
        // Reusing the first context's external context shares its session map, and with it the
        // schema that was just picked.
        values.setExternalContext(context.getExternalContext());
        // The schema's item groups go into the session as the query list that the values call
        // works on.
        values.getExternalContext().getSessionMap().put(QueryBuilderAction.SL_QUERY_LIST_OBJECT,
                schema.getPresentationObjectsHolder().getItemGroups());
        values.putRequestParameter("itemId", "city");
        values.putRequestParameter("limitType", "startsWith");
        values.putRequestParameter("searchWord", "O");
        action.getAvailableValues(values);
        // Of Oslo and Rome, only Oslo starts with O, and the answer is a JSON array string.
        assertEquals("[\"Oslo\"]", values.getRequestScope().get(QueryBuilderAction.AJAX_RESPONSE_MODEL));
        // The session still holds the same schema instance after the call.
        assertSame(schema, values.getExternalContext().getSessionMap().get(QueryBuilderAction.SL_SCHEMA_OBJECT));

        // the rules page gets the dates of the relative date tokens
        values.getExternalContext().getSessionMap().put(QueryBuilderAction.SL_RULES_PROVIDER, new ArrayList<Object>());
        action.prepareRules(values);
        JSONObject dates = new JSONObject((String) values.getFlowScope().get(QueryBuilderAction.SL_RULES_DATE_VALUES));
        // The result must include today, and thisYear must be an array of exactly two entries.
        assertTrue(dates.has("today") && dates.getJSONArray("thisYear").length() == 2, dates.toString());
    }
}
