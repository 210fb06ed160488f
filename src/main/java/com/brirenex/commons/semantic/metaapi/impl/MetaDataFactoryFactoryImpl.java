/*
 * Chooses the metadata factory for a data source and delegates metadata building to it. Lookup
 * first tries the data source's exact runtime class name in dataSourceTypeMapping, then the name
 * of the interface that implementationObjectFactory resolves for that class. Both collaborators
 * are injected through setters and must be set before any lookup. A missing match and any
 * exception thrown during lookup both end in MetaDataDataSourceNotSupportedException.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataDataSourceNotSupportedException;
import com.brirenex.commons.semantic.metaapi.MetaDataFactory;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.jasperserver.api.common.service.ImplementationObjectFactory;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;

import java.util.Map;

public class MetaDataFactoryFactoryImpl implements MetaDataFactoryFactory {
	//resolves a data source implementation class to its interface
	private ImplementationObjectFactory implementationObjectFactory;

	//maps data source class or interface names to metadata factories
	private Map dataSourceTypeMapping;

	public MetaData getMetaData(DataSource dataSource, Map parameters) throws MetaDataDataSourceNotSupportedException {
		// The factory is chosen from the runtime class of the data source, not from its declared
		// type.
		return getMetaDataFactory(dataSource.getClass()).getMetaData(dataSource, parameters);
	}

	public MetaDataFactory getMetaDataFactory(Class dataSourceClass) throws MetaDataDataSourceNotSupportedException {
		String clName = dataSourceClass.getName();

		try {
			// An entry for the concrete class name takes precedence over an entry for its
			// interface.
			MetaDataFactory f = (MetaDataFactory) dataSourceTypeMapping.get(clName);
			if (f != null) {
				return f;
			}
			// A null interface skips the second lookup and falls through to the not-supported
			// exception.
			Class ifaceClass = implementationObjectFactory.getInterface(dataSourceClass);
			if (ifaceClass != null) {
				f = (MetaDataFactory) dataSourceTypeMapping.get(ifaceClass.getName());
				if (f != null) {
					return f;
				}
			}
		} catch (Exception ex) {
			// For example, a null mapping causes a NullPointerException, which surfaces here as
			// not supported with the original cause attached.
			throw new MetaDataDataSourceNotSupportedException("Datasource type is not supported : "  + clName, ex);
		}
		throw new MetaDataDataSourceNotSupportedException("Datasource type is not supported : "  + clName);
	}

	public ImplementationObjectFactory getImplementationObjectFactory() {
		return implementationObjectFactory;
	}

	public void setImplementationObjectFactory(
			ImplementationObjectFactory implementationObjectFactory) {
		this.implementationObjectFactory = implementationObjectFactory;
	}

	public Map getDataSourceTypeMapping() {
		return dataSourceTypeMapping;
	}

	public void setDataSourceTypeMapping(Map dataSourceTypeMapping) {
		this.dataSourceTypeMapping = dataSourceTypeMapping;
	}

}
