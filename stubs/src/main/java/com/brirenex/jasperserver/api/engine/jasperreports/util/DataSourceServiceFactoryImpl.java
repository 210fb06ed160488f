package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

/** Stand-in for the host server's DataSourceServiceFactoryImpl (the server is not part of this program):
 * holds the service definitions by data-source type, only the members this code calls. */
public class DataSourceServiceFactoryImpl implements InitializingBean {

	private Map serviceDefinitionMap = new LinkedHashMap();

	public Map getServiceDefinitionMap() {
		return serviceDefinitionMap;
	}

	public void setServiceDefinitionMap(Map serviceDefinitionMap) {
		this.serviceDefinitionMap = serviceDefinitionMap;
	}

	public void afterPropertiesSet() throws Exception {
	}
}
