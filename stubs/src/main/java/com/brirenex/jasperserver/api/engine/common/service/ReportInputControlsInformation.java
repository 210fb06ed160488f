package com.brirenex.jasperserver.api.engine.common.service;

import java.util.Map;

/** Stand-in for the host server's ReportInputControlsInformation (the server is not part of this program): only the members this code calls. */
public interface ReportInputControlsInformation {
    /** Default values of the report's input controls by parameter name. */
    Map<String, Object> getDefaultValuesMap();
}
