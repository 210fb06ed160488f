package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.util.DataSourceServiceFactory;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import groovy.lang.GroovyShell;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Stand-in for the host server's EngineServiceImpl (the server is not part of this program): only the members this code calls.
 * Routes a data source to the service factory registered for its type; reads a report unit's main report (JRXML) from the
 * repository, and gives its parameters' defaults by evaluating their default value expressions (with Groovy).
 */
public class EngineServiceImpl implements EngineService {
    private DataSourceServiceFactory dataSourceServiceFactories;
    private RepositoryService repositoryService;

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public void setDataSourceServiceFactories(DataSourceServiceFactory dataSourceServiceFactories) {
        this.dataSourceServiceFactories = dataSourceServiceFactories;
    }

    public ReportDataSourceService createDataSourceService(ReportDataSource dataSource) {
        return dataSourceServiceFactories.getBean(dataSource.getClass()).createService(dataSource);
    }

    /**
     * The report unit's main report, read from its JRXML (a local file of the unit or a referenced one); nothing is compiled.
     */
    public JRReport getMainJasperReport(ExecutionContext context, String reportUnitURI) {
        ResourceReference main = ((ReportUnit) repositoryService.getResource(context, reportUnitURI)).getMainReport();
        byte[] jrxml = main.isLocal() ? ((FileResource) main.getLocalResource()).getData()
                : repositoryService.getResourceData(context, main.getReferenceURI()).getData();
        try {
            return JRXmlLoader.load(new ByteArrayInputStream(jrxml));
        } catch (JRException e) {
            throw new IllegalStateException("cannot read the main report of " + reportUnitURI, e);
        }
    }

    /**
     * The defaults of the main report's parameters: each default value expression evaluated (the given parameters are not used).
     */
    public ReportInputControlsInformation getReportInputControlsInformation(
            ExecutionContext context, String reportUnitURI, Map<String, Object> initialParameters) {
        Map<String, Object> defaults = new LinkedHashMap<String, Object>();
        GroovyShell shell = new GroovyShell();
        for (JRParameter p : getMainJasperReport(context, reportUnitURI).getParameters()) {
            if (p.getDefaultValueExpression() != null) {
                // Java text: a '$' is no Groovy placeholder
                defaults.put(p.getName(), shell.evaluate(p.getDefaultValueExpression().getText().replace("$", "\\$")));
            }
        }
        return () -> defaults;
    }

    /** The given context, or a new runtime context when it is null. */
    public static ExecutionContext getRuntimeExecutionContext(ExecutionContext context) {
        return context != null ? context : ExecutionContextImpl.getRuntimeExecutionContext();
    }
}
