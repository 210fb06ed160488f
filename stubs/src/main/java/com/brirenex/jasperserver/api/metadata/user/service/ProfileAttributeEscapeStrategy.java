package com.brirenex.jasperserver.api.metadata.user.service;

/** Stand-in for the host server's ProfileAttributeEscapeStrategy (the server is not part of this program): only the members this code calls. */
public interface ProfileAttributeEscapeStrategy {
    String escape(String profileAttributeValue);
}
