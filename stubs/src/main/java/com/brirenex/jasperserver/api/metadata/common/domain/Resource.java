package com.brirenex.jasperserver.api.metadata.common.domain;

/**
 * Stand-in for the host server's repository Resource (the server is not part of this program): only the members this code calls (none yet).
 */
public interface Resource {
}
