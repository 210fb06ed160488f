package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.jasperreports.util.DataSourceServiceFactory;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

/**
 * Stand-in for the host server's EngineServiceImpl (the server is not part of this program): only the members this code calls.
 * Routes a data source to the service factory registered for its type.
 */
public class EngineServiceImpl implements EngineService {
    private DataSourceServiceFactory dataSourceServiceFactories;

    public void setDataSourceServiceFactories(DataSourceServiceFactory dataSourceServiceFactories) {
        this.dataSourceServiceFactories = dataSourceServiceFactories;
    }

    public ReportDataSourceService createDataSourceService(ReportDataSource dataSource) {
        return dataSourceServiceFactories.getBean(dataSource.getClass()).createService(dataSource);
    }

    /**
     * Compiling report units is the report server's work; the stand-in has no report compiler.
     */
    public net.sf.jasperreports.engine.JRReport getMainJasperReport(ExecutionContext context, String reportUnitURI) {
        throw new UnsupportedOperationException("the stand-in engine compiles no reports");
    }

    /**
     * Input controls of report units are the report server's work; the stand-in has none.
     */
    public com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation getReportInputControlsInformation(
            ExecutionContext context, String reportUnitURI, java.util.Map<String, Object> initialParameters) {
        throw new UnsupportedOperationException("the stand-in engine holds no report units");
    }

    /** The given context, or a new runtime context when it is null. */
    public static ExecutionContext getRuntimeExecutionContext(ExecutionContext context) {
        return context != null ? context : ExecutionContextImpl.getRuntimeExecutionContext();
    }
}
