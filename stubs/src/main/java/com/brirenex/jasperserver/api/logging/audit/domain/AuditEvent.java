package com.brirenex.jasperserver.api.logging.audit.domain;

/** Stand-in for the host server's AuditEvent (the server is not part of this program): a type only. */
public interface AuditEvent {
}
