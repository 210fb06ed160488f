package com.brirenex.jasperserver.api.logging.audit.domain;

/** Stand-in for the host server's AuditEventType (the server is not part of this program): only the constants this code uses. */
public enum AuditEventType {
	RUN_REPORT, AD_HOC_EDITING, INPUT_CONTROLS_QUERY, QUERY_EXECUTING
}
