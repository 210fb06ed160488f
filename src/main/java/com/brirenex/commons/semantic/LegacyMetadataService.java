package com.brirenex.commons.semantic;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomDomainMetaData;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;

import java.util.Map;
import java.util.Set;

/**
 * Metadata operations on resources. The save and schema methods declare Exception, so callers must
 * handle any checked failure.
 */
public interface LegacyMetadataService {
	
	AdhocMetadata getAdhocMetadata(Object view);
	
	void saveDataView(ExecutionContext exCtx, Resource kd) throws Exception;

	/**
	 * A set, so each field name used by the data view appears once.
	 */
	Set<String> getFieldNamesUsed(Resource dataView);

	/**
	 * Checks whether a derived table field is isolated.
	 */
	boolean isIsolated(Resource query, Field f);
	
	/**
	 * Saves the resource, overwriting any existing one at the same location.
	 */
	void saveResourceWithOverwrite(ExecutionContext exCtx,Resource kd) throws Exception;

	/**
	 * Given a resource,
	 *  generate the entire schema, extended metadata for tables, columns,
	 *   query capabilities etc
	 */
	@Deprecated
	String getSchemaFromResource(Resource dataSource,
			CustomDomainMetaData cmd, 
			Map<String, ResourceReference> referenceMap) throws Exception;

	/**
	 * build a dom meta data for the specified connector
	 */
	public CustomDomainMetaData getMetaDataFromConnector(CustomReportDataSource connector) throws Exception;

	/**
	 * Get an object representing data names and types, including derived fields, from a result set
	 * or type view.
	 */
	public DataSet getDataSet(Resource vresource);
	
}
