package com.brirenex.jasperserver.api.logging.audit.context;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

/** Stand-in for the host server's AuditContext (the server is not part of this program): only the members this code calls. */
public interface AuditContext {

	interface AuditContextCallbackWithEvent {
		void execute(AuditEvent auditEvent);
	}

	/** Runs the callback on the current event of one of the given types, if there is one. */
	void doInAuditContext(String[] auditEventTypes, AuditContextCallbackWithEvent callback);

	void addPropertyToAuditEvent(String propertyType, Object param, AuditEvent auditEvent);
}
