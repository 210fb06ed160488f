/*
 * Builds a metadata tree for a custom data source and reads its database properties. getMetaData
 * hands off to the JDBC base factory when the engine service reports JDBC discovery as supported,
 * or when the connector returns no metadata. Otherwise it builds a tree with a root level with id
 * "root", one table level named after the data source, and one column level per connector field.
 * getDatasourceProperties opens a connection only when the data source's service is JDBC-backed,
 * closes it before returning or throwing, and returns empty Properties for any other service.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataException;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.BaseJdbcMetaDataFactoryImpl;
import com.brirenex.jasperserver.api.JSAwsDataSourceRecoveryException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JdbcDataSourceService;
import com.brirenex.jasperserver.api.engine.jasperreports.util.CustomDomainMetaDataImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceAcessDeniedException;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomDomainMetaData;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JRField;

import org.apache.commons.lang.exception.ExceptionUtils;

public class CustomDataSourceMetaDataFactoryImpl extends BaseJdbcMetaDataFactoryImpl {
	
	@Override
	public MetaData getMetaData(DataSource dataSource, Map parameters)  {
		// The data source is cast to CustomReportDataSource, so any other DataSource type fails
		// here with a ClassCastException.
		if (getEngineService().isJDBCDiscoverySupported((CustomReportDataSource) dataSource)) {
			return super.getMetaData(dataSource, parameters);
		}
		CustomDomainMetaData connectorMetaData;
		try {
			// Any failure from the connector is rethrown as an unchecked JSExceptionWrapper.
			connectorMetaData = getEngineService().getMetaDataFromConnector((CustomReportDataSource) dataSource);
		} catch (Exception e) {
			throw new JSExceptionWrapper(e);
		}

		// A connector that returns no metadata gets the same JDBC-based handling as a
		// discovery-capable one.
		if (connectorMetaData == null) {
			return super.getMetaData(dataSource, parameters);
		}
		MetaDataImpl metaData = new MetaDataImpl();
		MetaLevelImpl rootLevel = new MetaLevelImpl();
		String dataSourceName = dataSource.getName();		
		rootLevel.setId("root");
		metaData.setRootLevel(rootLevel);
		List<MetaLevel> rootSubLevelList = new ArrayList<MetaLevel>();
		MetaLevelImpl tableLevel = new MetaLevelImpl();
		List<MetaLevel> tableSubLevelList = new ArrayList<MetaLevel>();
		// Columns become sub-levels of the table level rather than items, and the items lists of
		// the new levels stay null.
		for(JRField currentField : connectorMetaData.getJRFieldList()){
			MetaLevelImpl columnMetaData = new MetaLevelImpl();
			// For data source "sales" and field "amount" the id is "sales.amount", which is also
			// stored as the resourceId property. Two fields with the same name both stay in the
			// sub-level list, but the second replaces the first in the entity map.
			String columnId = dataSourceName + "." + currentField.getName();
			columnMetaData.setId(columnId);
			columnMetaData.setLabel(CustomDomainMetaDataImpl.getLabel(connectorMetaData, currentField.getName()));
			columnMetaData.addProperty("JavaType", currentField.getValueClassName());
			columnMetaData.addProperty("resourceId", columnId);
			tableSubLevelList.add(columnMetaData);
			metaData.addMetaEntityToMap(columnMetaData);			
		}
		tableLevel.setSubLevels(tableSubLevelList);
		tableLevel.setId(dataSourceName);
		rootSubLevelList.add(tableLevel);
		// The table level is registered by the data source name, while the root level is placed in
		// the tree but never added to the entity map.
		metaData.addMetaEntityToMap(tableLevel);
		
		rootLevel.setSubLevels(rootSubLevelList);		
		return metaData;
	}

	@Override
	public Properties getDatasourceProperties(DataSource ds) {
		// The data source must be a ReportDataSource for this cast to succeed.
		ReportDataSourceService dssrv = getEngineService().createDataSourceService((ReportDataSource) ds);
		if (dssrv instanceof JdbcDataSourceService) {
			Connection con = null;
			try {
					JdbcDataSourceService jdsrv = (JdbcDataSourceService)dssrv;
					con = jdsrv.getDataSource().getConnection();
					return super.getDatasourceProperties(con);
			} catch (JSResourceAcessDeniedException ex) {
				log.error("Access denied when getting database meta info : " + ds.getURIString(), ex);
				throw ex;
			} catch (JSAwsDataSourceRecoveryException ex) {
				log.error("Aws data source recovery exception when getting database meta info : " + ds.getURIString(), ex);
				throw ex;
			} catch (Exception ex) {
				// A recovery exception buried under wrappers is rethrown as a new
				// JSAwsDataSourceRecoveryException with the outer message, so callers see the same
				// type as in the direct case above.
				Throwable rootThrowable = ExceptionUtils.getRootCause(ex);
				if (rootThrowable != null && rootThrowable instanceof JSAwsDataSourceRecoveryException) {
					log.error("Aws data source recovery exception when getting database meta info : " + ds.getURIString(), ex);
					throw new JSAwsDataSourceRecoveryException(ex.getMessage());
				} else {
					log.error("Cannot get database meta info : " + ds.getURIString(), ex);
					throw new MetaDataException("Cannot get metadata for " + ds.getURIString() + ": " + ex.getMessage(), ex);
				}
			} finally {
				// Runs on both success and failure, and close errors are swallowed so they cannot
				// replace the result or the exception already thrown.
				if (con != null) {
					try {
						con.close();
					} catch (Exception ex) {}
				}
			}
		} 
		// Non-JDBC services give an empty Properties object rather than null.
		return new Properties();
	}
	
	
}
