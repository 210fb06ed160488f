/*
 * Extends report-unit export so that, after the parent copy step runs, each local resource of the
 * data definer unit whose URI ends with /domainQuery.xml is passed to the export handler's
 * markExported.
 */
package com.brirenex.commons.semantic.export;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.beans.ReportUnitBean;

public class DataDefinerUnitBean extends ReportUnitBean {
    @Override
    protected void additionalCopyFrom(Resource res, ResourceExportHandler exportHandler) {
        super.additionalCopyFrom(res, exportHandler);
        // don't export domainQuery related to this data source
        DataDefinerUnit ddu = (DataDefinerUnit)res;
        for (ResourceReference rr: ddu.getResources()) {
            if (rr.isLocal()) {
                if (rr.getLocalResource().getURIString().endsWith("/domainQuery.xml")) {
                    exportHandler.markExported(rr.getLocalResource().getURIString());
                }
            }
        }
    }
}
