package com.brirenex.jasperserver.api.engine.jasperreports.util;

/** Stand-in for the host server's UserProfileBuiltInParameterProvider (the server is not part of this program): only the members this code calls. */
public class UserProfileBuiltInParameterProvider {

	/** The built-in report parameters that describe the logged-in user. */
	public enum Parameter {
		LOGGED_IN_USER("LoggedInUser");

		private final String name;

		Parameter(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
