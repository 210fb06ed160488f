package com.brirenex.jasperserver.api.metadata.user.service;

/** Stand-in for the host server's ProfileAttributeCategory (the server is not part of this program): only the members this code calls. */
public enum ProfileAttributeCategory {
	SERVER, TENANT, USER, HIERARCHICAL;

	public String getLabel() {
		return name().toLowerCase();
	}
}
