/*
 * Joins a report unit and a report data source into one resource type, and names the XML file that
 * holds its domain query.
 */
package com.brirenex.commons.semantic;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

public interface DataDefinerUnit extends ReportUnit, ReportDataSource {
	
	public final String DOMAIN_QUERY = "domainQuery.xml";

	@Deprecated
	public final String DATA_STRATEGY_CONTROL = "dataStrategyControl.xml";

}
