package com.brirenex.jasperserver.api.metadata.user.domain;

import java.util.Set;

/** Stand-in for the host server's User (the server is not part of this program): only the members this code calls. */
public interface User {

	String getTenantId();

	String getUsername();

	Set getRoles();
}
