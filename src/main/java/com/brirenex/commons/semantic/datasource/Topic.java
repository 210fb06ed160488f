/*
 * Marks a resource that is both a report unit and a report data source, adding no members of its
 * own.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

public interface Topic extends ReportUnit, ReportDataSource {
   
}
