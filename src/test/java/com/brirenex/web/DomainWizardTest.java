/*
 * Drives the domain wizard's web-flow action through mock request contexts: a start request that
 * is turned away with a redirect, a save of a new domain by a signed-in user, a data-source check
 * and a security-file upload. The action is fetched once from the shared Spring context, and each
 * test builds its own MockRequestContext, so flow, request and session scopes are not shared
 * between tests. The save test seeds the session holder and flow scope by hand instead of calling
 * the refused start step. It adds a domain to the shared repository, removes it after its checks,
 * and clears the security context in a finally block.
 */
package com.brirenex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.ji.semantic.action.CreateSLDatasourceAction;
import com.brirenex.ji.semantic.action.SLDatasourceSessionHolder;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.test.MockParameterMap;
import org.springframework.webflow.test.MockRequestContext;

/**
 * The domain wizard. Its licence check stays in force and the licence stand-in refuses, so the
 * wizard does not start; the steps that do not pass through the check still run.
 */
class DomainWizardTest {

    /**
     * Looked up once by bean name from the shared context and reused by every test in the class,
     * each passing its own request context.
     */
    static final CreateSLDatasourceAction ACTION = WebContext.CTX.getBean("createSLDatasourceAction", CreateSLDatasourceAction.class);

    @Test
    void wizardStartIsRefusedWithoutLicence() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockRequestContext context = new MockRequestContext();
        // A servlet external context over a mock request and response, rather than the default one
        // of MockRequestContext, lets the test read the session attribute and redirect URL that
        // the refusal writes to them.
        context.setExternalContext(new ServletExternalContext(new MockServletContext(), request, response));
        // The refusal is checked on a request that names the existing test domain in its uri
        // parameter.
        request.setParameter("uri", WebContext.DOMAIN_URI);

        Event event = ACTION.initAction(context);

        // The refusal shows up three ways: an error event, a session attribute with the message,
        // and a redirect to the licence page.
        assertEquals("error", event.getId());
        assertEquals("Domains are not licensed", request.getSession().getAttribute("unavaibleFeature"));
        assertEquals("licenseFeatureUnavailable.html", response.getRedirectedUrl());
        // nothing of the wizard was set up
        assertNull(context.getExternalContext().getSessionMap().get(CreateSLDatasourceAction.REPOSITORY_TREE_DATA_SOURCE_PROVIDER));
    }

    @Test
    void signedInUserSavesDomainOverwritingInTransaction() throws Exception {
        // the wizard's state for a new domain over the shop schema, as its start would set it up
        SLDatasourceSessionHolder holder = new SLDatasourceSessionHolder();
        // Filling the holder by hand lets processParameters and save run without initAction, which
        // the first test shows is refused.
        holder.setSlds(WebContext.shopDomain());
        holder.setSchemaResource((FileResource) WebContext.repository().getResource(null, "/domains/shop_schema.xml"));
        MockRequestContext context = new MockRequestContext();
        // The holder goes into the session map under the action's own key and the mode into flow
        // scope, which is where the later steps are given them.
        context.getExternalContext().getSessionMap().put(CreateSLDatasourceAction.SESSION_HOLDER, holder);
        context.getFlowScope().put(CreateSLDatasourceAction.MODE, "create");
        context.putRequestParameter(CreateSLDatasourceAction.SL_NAME, "Shop copy");
        // The id contains a space, which shows how processParameters normalises it.
        context.putRequestParameter(CreateSLDatasourceAction.SL_RESOURCE_ID, "shop copy");
        context.putRequestParameter(CreateSLDatasourceAction.SL_LOCATION, "/domains");
        context.putRequestParameter(CreateSLDatasourceAction.OVERWRITE, "true");
        // processParameters takes the organisation from the signed-in user, so a user of the
        // organizations tenant must be set before it runs.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(new MetadataUserDetails("ann", "organizations"), null));
        try {
            ACTION.processParameters(context);
            assertEquals("organizations", context.getFlowScope().get("organizationId"));
            // The space in the id becomes an underscore: "shop copy" is stored as shop_copy.
            assertEquals("shop_copy", context.getFlowScope().get(CreateSLDatasourceAction.SL_RESOURCE_ID));

            ACTION.save(context);
            // save answers with JSON in request scope, whose uri is the folder plus the normalised
            // id, /domains + / + shop_copy.
            JSONObject json = new JSONObject((String) context.getRequestScope().get(CreateSLDatasourceAction.AJAX_RESPONSE_MODEL));
            assertEquals("/domains/shop_copy", json.getString("uri"), json.toString());
            // The label is kept as given, with its space and capital letter.
            assertEquals("Shop copy", WebContext.repository().getResource(null, "/domains/shop_copy").getLabel());
            // Removing the new domain keeps the repository as the other tests expect it; this is
            // reached only if the checks above pass.
            WebContext.repository().deleteResource(null, "/domains/shop_copy");
        } finally {
            // Clearing in finally keeps the signed-in user away from other tests on the same
            // thread even when an assertion fails.
            SecurityContextHolder.clearContext();
        }
    }

    @Test
    void dataSourceCheckAndSecurityUploadRunBehindIt() throws Exception {
        MockRequestContext context = new MockRequestContext();
        // The parameter is a JSON array of data-source URIs, here holding the single shared test
        // data source.
        context.putRequestParameter("datasources", "[\"" + WebContext.DATA_SOURCE_URI + "\"]");
        ACTION.checkDataSource(context);
        // A working data source gives the quoted JSON string "success" as the whole response.
        assertEquals("\"success\"", context.getRequestScope().get(CreateSLDatasourceAction.AJAX_RESPONSE_MODEL));

        // an uploaded security file is checked against its XSD before anything is kept
        context = new MockRequestContext();
        // The file is put into the mock parameter map as a MultipartFile named file, with a root
        // element that holds only an empty rows element.
        context.putRequestParameter("fileType", CreateSLDatasourceAction.UPLOAD_FILE_TYPE_SECURITY);
        ((MockParameterMap) context.getRequestParameters()).put("file",
                new MockMultipartFile("file", "security.xml", "text/xml", "<securityDefinition><rows/></securityDefinition>".getBytes(StandardCharsets.UTF_8)));
        // An invalid file does not throw to the caller: uploadFile answers with result false and a
        // message that begins with the validation failure text.
        ACTION.uploadFile(context);
        JSONObject json = new JSONObject((String) context.getRequestScope().get(CreateSLDatasourceAction.AJAX_RESPONSE_MODEL));
        assertFalse(json.getBoolean("result"));
        assertTrue(json.getString("message").startsWith("The security file is not valid"), json.toString());
    }
}
