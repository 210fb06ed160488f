package com.brirenex.jasperserver.api.engine.common.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

/** Stand-in for the host server's EngineService (the server is not part of this program): only the members this code calls. */
public interface EngineService {
	ReportDataSourceService createDataSourceService(ReportDataSource dataSource);

	/** The compiled main report of the report unit at the URI. */
	net.sf.jasperreports.engine.JRReport getMainJasperReport(ExecutionContext context, String reportUnitURI);

	/** The input controls of the report unit at the URI, with their defaults. */
	ReportInputControlsInformation getReportInputControlsInformation(ExecutionContext context, String reportUnitURI, java.util.Map<String, Object> initialParameters);

	/** The execution context of the running request. */
	default ExecutionContext getRuntimeExecutionContext() {
		return ExecutionContextImpl.getRuntimeExecutionContext();
	}
}
