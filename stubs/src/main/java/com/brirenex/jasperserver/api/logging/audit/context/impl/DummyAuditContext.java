package com.brirenex.jasperserver.api.logging.audit.context.impl;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

/** Stand-in for the host server's DummyAuditContext (the server is not part of this program):
 * auditing switched off, so there is never a current event and nothing is recorded. */
public class DummyAuditContext implements AuditContext {

	public void doInAuditContext(String[] auditEventTypes, AuditContextCallbackWithEvent callback) {
	}

	public void addPropertyToAuditEvent(String propertyType, Object param, AuditEvent auditEvent) {
	}
}
