package com.brirenex.jasperserver.api.common.util;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;

/** Stand-in for the host server's StaticExecutionContextProvider (the server is not part of this program): only the members this code calls. */
public class StaticExecutionContextProvider {
    public static ExecutionContext getExecutionContext() {
        return ExecutionContextImpl.getRuntimeExecutionContext();
    }
}
