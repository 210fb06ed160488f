package com.brirenex.jasperserver.api.common.service;

/** Stand-in for the host server's ImplementationObjectFactory (the server is not part of this program): only the members this code calls. */
public interface ImplementationObjectFactory {
	Class getInterface(Class implementationClass);
}
