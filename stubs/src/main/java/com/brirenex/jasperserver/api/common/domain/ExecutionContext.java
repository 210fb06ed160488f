package com.brirenex.jasperserver.api.common.domain;

/**
 * Stand-in for the host server's ExecutionContext (the server is not part of this program): only the members this code calls (none yet).
 */
public interface ExecutionContext {
}
