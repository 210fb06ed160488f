package com.brirenex.ji.semantic.action;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.RequestContext;

/**
 * Base of the semantic layer web-flow actions.
 */
public abstract class BaseSemanticLayerAction extends MultiAction {
    /** Flash-scope attribute under which Web Flow stores an exception it is handling. */
    public static final String FLOW_EXECUTION_EXCEPTION = "flowExecutionException";
    /** Request parameter and flow-scope attribute telling whether the user has unsaved changes. */
    public static final String UNSAVED_CHANGES = "unsavedChanges";

    /**
     * True while the flow is handling an exception raised by an earlier step.
     */
    protected boolean isHandlingException(RequestContext context) {
        return context.getFlashScope().contains(FLOW_EXECUTION_EXCEPTION);
    }

    /**
     * Carries the request's unsavedChanges flag, when it sends one, into flow scope.
     */
    protected void processUnsavedChanges(RequestContext context) {
        String unsaved = context.getRequestParameters().get(UNSAVED_CHANGES);
        if (unsaved != null) {
            context.getFlowScope().put(UNSAVED_CHANGES, Boolean.valueOf(unsaved));
        }
    }

    /**
     * URL-decodes the text as UTF-8; null stays null.
     */
    protected String uriDecode(String uri) {
        if (uri == null) {
            return null;
        }
        try {
            return URLDecoder.decode(uri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
