package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.util.Set;

/** Stand-in for the host server's DataSourceServiceDefinition (the server is not part of this program):
 * only the members this code calls. */
public class DataSourceServiceDefinition {

	private Set supportedQueryLanguages;

	public Set getSupportedQueryLanguages() {
		return supportedQueryLanguages;
	}

	public void setSupportedQueryLanguages(Set supportedQueryLanguages) {
		this.supportedQueryLanguages = supportedQueryLanguages;
	}
}
