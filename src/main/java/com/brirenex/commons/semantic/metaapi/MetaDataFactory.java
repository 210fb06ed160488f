package com.brirenex.commons.semantic.metaapi;

import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;

import java.util.Map;
import java.util.Properties;

/**
 * Builds metadata (tables, columns, relations) for one kind of data source
 */
public interface MetaDataFactory {
    MetaData getMetaData(DataSource dataSource, Map parameters);
    Properties getDatasourceProperties(DataSource dataSource);
}
