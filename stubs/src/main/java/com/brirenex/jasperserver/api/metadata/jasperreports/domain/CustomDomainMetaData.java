package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

/**
 * Stand-in for the host server's CustomDomainMetaData (the server is not part of this program): only the members this code calls (none yet).
 */
public interface CustomDomainMetaData {
}
