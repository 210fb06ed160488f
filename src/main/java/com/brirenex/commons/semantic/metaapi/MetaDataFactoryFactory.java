/*
 * Supplies metadata for a data source, either directly or by handing back the factory chosen for a
 * data source class. Both methods report an unsupported type with
 * MetaDataDataSourceNotSupportedException.
 */
package com.brirenex.commons.semantic.metaapi;

import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;

import java.util.Map;

/**
 * Chooses the MetaDataFactory for a data source
 */
public interface MetaDataFactoryFactory {
    MetaData getMetaData(DataSource dataSource, Map parameters) throws MetaDataDataSourceNotSupportedException;
    MetaDataFactory getMetaDataFactory(Class dataSourceClass) throws MetaDataDataSourceNotSupportedException;
}
