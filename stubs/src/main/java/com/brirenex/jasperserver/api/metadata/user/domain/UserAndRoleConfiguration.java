package com.brirenex.jasperserver.api.metadata.user.domain;

/** Stand-in for the host server's UserAndRoleConfiguration (the server is not part of this program): only the members this code calls. */
public class UserAndRoleConfiguration {

	private String userNameSeparator = "|";

	public String getUserNameSeparator() {
		return userNameSeparator;
	}
}
