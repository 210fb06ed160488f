/*
 * Supplies JDBC metadata for virtual report data sources by asking the resolved
 * VirtualSQLDataSource directly and falling back to the inherited behaviour otherwise. Data source
 * properties come from the virtual source's product name, identifier quote string, catalogs and
 * schemas. The table-list lookup returns the virtual source's sub-data-source tables, or null
 * whenever that is not possible.
 */
package com.brirenex.commons.semantic.metaapi.impl.jdbc;

import com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.VirtualSQLDataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.VirtualReportDataSource;

import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;

public class VirtualDataSourceMetaDataFactoryImpl extends BaseJdbcMetaDataFactoryImpl {

	@Override
	public Properties getDatasourceProperties(DataSource dataSource) {
		// Only virtual report data sources take this path; any other data source goes straight to
		// the inherited properties.
		if (dataSource instanceof VirtualReportDataSource ) {
			try {
				// The resolved SQL data source is cast to VirtualSQLDataSource; a failing cast
				// lands in the catch below like any other error.
				VirtualSQLDataSource vds = (VirtualSQLDataSource) getSqlDataSource(dataSource);
				Properties props = new Properties();
				props.setProperty("DSVendor", vds.getDatabaseProductName());
				props.setProperty("NameQuoteChar", vds.getIdentifierQuoteString());
                // Values are always quoted with a single quote, whatever the vendor reports.
                props.setProperty("ValueQuoteChar", "'");
                Set catalogs = vds.getCatalogs();
                // Catalog and schema keys are set only when the set is non-null and non-empty, so
                // an empty set leaves the key absent rather than blank.
                if (catalogs != null && !catalogs.isEmpty()) {
                    String catalogsStr = serializeSet(catalogs);
                    props.setProperty("DB_CATALOGS", catalogsStr);
                }
                Set schemas = vds.getSchemas();
                if (schemas != null && !schemas.isEmpty()) {
                    String schemasStr = serializeSet(schemas);
                    props.setProperty("DB_SCHEMAS", schemasStr);
                }
				return props;
			} catch (Exception ex) {
				//non-fatal
				return super.getDatasourceProperties(dataSource);
			}
			
		}
		
		return super.getDatasourceProperties(dataSource);
	}
	
	@Override
	public Set<String> getSubDSTableList(DataSource dataSource, String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException {
		if (dataSource instanceof VirtualReportDataSource) {
			try {
				VirtualSQLDataSource vds = (VirtualSQLDataSource) getSqlDataSource(dataSource);
				// Delegates the catalog, schema pattern, table pattern and type filters unchanged
				// to the virtual source.
				return vds.getSubDSTableList(catalog, schemaPattern, tablePattern, types);
			} catch (Exception ex) {
				log.debug("Unable to retrieve original table list.  Use the table list from VDS instead.");
				// A null result on failure tells the caller to fall back to the virtual data
				// source's own tables.
				return null;  //So the caller can continue to get the VDS
			}
			
		}	
		// Non-virtual data sources also get null, never an empty set.
		return null;
	}
        
}
