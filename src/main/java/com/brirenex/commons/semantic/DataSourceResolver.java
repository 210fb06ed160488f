package com.brirenex.commons.semantic;

import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

/**
 * Resolves data source ids to data source services and creates data sets; the services it
 * opens are closed together.
 */
public interface DataSourceResolver {

	ReportDataSourceService getDataSourceService(String dataSourceId);

	void closeDataSourceServices();

	AbstractSemanticLayerDataSet createDataSet(String type);

	/**
	 * A resolver sharing this one's data sources that keeps its own list of open services.
	 */
	DataSourceResolver newContext();
}
