/*
 * Plain holder that ties a data-source interface to the factory making its services and the query
 * languages supported.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory;

import java.util.Set;

/** Stand-in for the host server's DataSourceServiceDefinition (the server is not part of this program):
 * only the members this code calls. */
public class DataSourceServiceDefinition {

	private Set supportedQueryLanguages;
	private Class dataSourceInterface;
	private ReportDataSourceServiceFactory serviceFactory;

	public Class getDataSourceInterface() {
		return dataSourceInterface;
	}

	public void setDataSourceInterface(Class dataSourceInterface) {
		this.dataSourceInterface = dataSourceInterface;
	}

	public ReportDataSourceServiceFactory getServiceFactory() {
		return serviceFactory;
	}

	public void setServiceFactory(ReportDataSourceServiceFactory serviceFactory) {
		this.serviceFactory = serviceFactory;
	}

	public Set getSupportedQueryLanguages() {
		return supportedQueryLanguages;
	}

	public void setSupportedQueryLanguages(Set supportedQueryLanguages) {
		this.supportedQueryLanguages = supportedQueryLanguages;
	}
}
