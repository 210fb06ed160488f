package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

/** Stand-in for the host server's CustomDomainMetaDataProvider (the server is not part of this program): only the members this code calls (none: a marker). */
public interface CustomDomainMetaDataProvider {
}
