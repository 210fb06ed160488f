package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;

/**
 * Metadata read from a JDBC data source; keeps the factory and the data source so tables can
 * load their columns on first use.
 */
public class JdbcMetaDataImpl extends MetaDataImpl {
	private final transient BaseJdbcMetaDataFactoryImpl factory;
	private final DataSource dataSource;

	public JdbcMetaDataImpl(BaseJdbcMetaDataFactoryImpl factory, DataSource dataSource) {
		this.factory = factory;
		this.dataSource = dataSource;
	}

	public BaseJdbcMetaDataFactoryImpl getFactory() {
		return factory;
	}

	public DataSource getDataSource() {
		return dataSource;
	}
}
