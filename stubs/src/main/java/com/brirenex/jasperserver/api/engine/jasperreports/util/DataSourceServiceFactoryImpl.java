package com.brirenex.jasperserver.api.engine.jasperreports.util;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceServiceFactory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

/** Stand-in for the host server's DataSourceServiceFactoryImpl (the server is not part of this program):
 * holds the service definitions by data-source type, only the members this code calls. */
public class DataSourceServiceFactoryImpl implements DataSourceServiceFactory, InitializingBean {

	private Map serviceDefinitionMap = new LinkedHashMap();

	public Map getServiceDefinitionMap() {
		return serviceDefinitionMap;
	}

	public void setServiceDefinitionMap(Map serviceDefinitionMap) {
		this.serviceDefinitionMap = serviceDefinitionMap;
	}

	/** The service factory of the first definition whose data-source interface the class implements. */
	public ReportDataSourceServiceFactory getBean(Class dataSourceClass) {
		for (Iterator it = serviceDefinitionMap.values().iterator(); it.hasNext(); ) {
			DataSourceServiceDefinition definition = (DataSourceServiceDefinition) it.next();
			if (definition.getDataSourceInterface() != null && definition.getDataSourceInterface().isAssignableFrom(dataSourceClass)) {
				return definition.getServiceFactory();
			}
		}
		throw new JSException("no data source service for " + dataSourceClass.getName());
	}

	public void afterPropertiesSet() throws Exception {
	}
}
