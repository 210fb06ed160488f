package com.brirenex.jasperserver.export.modules.repository.beans;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;

/** Stand-in for the host server's ReportUnitBean (the server is not part of this program): only the members this code calls. */
public class ReportUnitBean {

	/** Copies what a report unit adds to a resource; the stand-in copies nothing. */
	protected void additionalCopyFrom(Resource res, ResourceExportHandler exportHandler) {
	}
}
