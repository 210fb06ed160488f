package com.brirenex.jasperserver.war.common;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;

import org.springframework.webflow.execution.RequestContext;

/** Stand-in for the host server's JasperServerUtil (the server is not part of this program): only the members this code calls. */
public class JasperServerUtil {
    public static ExecutionContext getExecutionContext(RequestContext context) {
        return ExecutionContextImpl.getRuntimeExecutionContext();
    }
}
