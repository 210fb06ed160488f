package com.brirenex.jasperserver.api.common.service.impl;

import com.brirenex.jasperserver.api.common.service.ImplementationObjectFactory;

/** Stand-in for the host server's ImplementationObjectFactoryImpl (the server is not part of this program): only the members this code calls. */
public class ImplementationObjectFactoryImpl implements ImplementationObjectFactory {

	/** The first interface the class (or else a superclass) declares; null if none does. */
	public Class getInterface(Class implementationClass) {
		for (Class c = implementationClass; c != null; c = c.getSuperclass()) {
			if (c.getInterfaces().length > 0) {
				return c.getInterfaces()[0];
			}
		}
		return null;
	}
}
